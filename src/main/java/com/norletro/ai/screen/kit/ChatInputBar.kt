/*
 * Renders the chat composer: a glass surface holding pending attachment chips and a body built by
 * ChatInputBarSurfaceContent, plus three modal bottom sheets for thinking depth, web search and
 * agent tools or skills. ChatInputBar keeps no message data of its own; text, attachments, modes
 * and levels come in as parameters and every change goes back out through callbacks, so the caller
 * owns that state. Its only local state is three sheet-visibility flags, and their MutableState
 * objects are handed to the body so the body's pills can open the sheets drawn here. Picked
 * documents flow from three OpenDocument launchers to onAttachPicked as a type string and a URI
 * string, then come back as pendingAttachments shown by AttachmentChip. ModeButton and ToolRow,
 * and in part SearchServiceRow, give press feedback without a ripple, through animated colour and
 * scale tied to their own interaction source.
 */
package com.norletro.ai.screen.kit

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ArrowUp
import com.composables.icons.lucide.CornerUpRight
import com.composables.icons.lucide.Image
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Paperclip
import com.composables.icons.lucide.Sparkles
import com.composables.icons.lucide.Square
import com.composables.icons.lucide.Video
import com.composables.icons.lucide.Wrench
import com.composables.icons.lucide.X
import com.norletro.ai.R
import com.norletro.ai.agent.AiAgentSkillCatalog
import com.norletro.ai.agent.AiAgentToolCatalog
import com.norletro.ai.model.ChatAttachment
import kotlin.math.roundToInt
import me.quanebex.hugeicons.HugeIcons
import me.quanebex.hugeicons.stroke.GlobalSearch

/**
 * Stateless apart from the sheet flags: each parameter is read every recomposition, so the caller
 * must feed updated values back (for example, pass the new text after onInputChange) or the bar
 * keeps showing the old ones.
 */
@Composable
fun ChatInputBar(
    input: String,
    pendingAttachments: List<ChatAttachment>,
    isSending: Boolean,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onCancelSend: () -> Unit = {},
    onAttachPicked: (String, String) -> Unit = { _, _ -> },
    onRemoveAttachment: (String) -> Unit = {},
    workModeEnabled: Boolean = false,
    hasProjectFolder: Boolean = false,
    onWorkModeToggle: () -> Unit = {},
    deepThinkingEnabled: Boolean = false,
    thinkingLevel: Int = 0,
    onDeepThinkingToggle: () -> Unit = {},
    onThinkingLevelChange: (Int) -> Unit = {},
    webSearchEnabled: Boolean = false,
    webSearchProvider: String = "auto",
    onWebSearchToggle: (Boolean) -> Unit = {},
    onWebSearchProviderChange: (String) -> Unit = {},
    onToolSelected: (String) -> Unit = {},
    deepThinkingLevelHapticEnabled: Boolean = false,
    blurInputEnabled: Boolean = false,
    inputBlurRadius: Dp = 0.dp,
    chatBottomNavExtraPadding: Dp = 0.dp,
    error: String? = null,
    editingMessageId: String = "",
    editingPreview: String = "",
    onCancelEditMessage: () -> Unit = {}
) {
    // Strings are resolved here, in composition, and passed down as plain values so the body gets
    // localized text without looking it up itself.
    val context = LocalContext.current
    val imageDesc = stringResource(R.string.image)
    val videoDesc = stringResource(R.string.video)
    val fileDesc = stringResource(R.string.file)
    val placeholder = stringResource(R.string.input_message)
    val cancelSendDesc = stringResource(R.string.cancel_send)
    val sendDesc = stringResource(R.string.send)
    // Sending is allowed with text or with attachments alone; "  " with no attachments gives
    // false, while "" with one attachment gives true.
    val canSend = input.isNotBlank() || pendingAttachments.isNotEmpty()

    // OpenDocument hands back null when the picker is dismissed, so the let skips the callback and
    // nothing is attached; a picked URI is passed on as its string form under the type "image".
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { onAttachPicked("image", it.toString()) }
    }
    // Same flow as the image launcher, but tagged "video"; the tag is what AttachmentChip later
    // switches on to choose its icon.
    val videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { onAttachPicked("video", it.toString()) }
    }
    // Anything picked here is tagged "file", which AttachmentChip shows with the paperclip icon,
    // just like any type other than "image" or "video".
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { onAttachPicked("file", it.toString()) }
    }

    // The flags are kept as MutableState objects instead of being delegated directly, so the same
    // objects can be passed to the body, which writes true to open a sheet while this function
    // reads them below.
    val thinkingSheetFlag = remember { mutableStateOf(false) }
    val searchSheetFlag = remember { mutableStateOf(false) }
    val toolSheetFlag = remember { mutableStateOf(false) }
    // These delegates read and write the same state objects as the flags above, so a dismiss here
    // and an open in the body act on one value.
    var showThinkingSheet by thinkingSheetFlag
    var showSearchSheet by searchSheetFlag
    var showToolSheet by toolSheetFlag
    // skipPartiallyExpanded makes each sheet open fully expanded, with no half-height stop.
    val thinkingSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val searchSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val toolSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val inputShape = RoundedCornerShape(28.dp)
    // The bottom padding adds chatBottomNavExtraPadding to a base of 8.dp, so with 16.dp extra the
    // bar sits 24.dp above its container's bottom edge.
    LiquidGlassSurface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 8.dp + chatBottomNavExtraPadding),
        shape = inputShape,
        blurEnabled = blurInputEnabled,
        blurRadius = inputBlurRadius
    ) {
        // Picked attachments wait above the surface body, each with its remove button, until sent.
        Column {
            // The chip row is left out entirely when nothing is pending, so the surface does not
            // reserve its 8.dp top padding.
            if (pendingAttachments.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(start = 12.dp, end = 12.dp, top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each chip removes by attachment.id, so two attachments with the same name
                    // but different ids are removed separately.
                    pendingAttachments.forEach { attachment -> AttachmentChip(attachment) { onRemoveAttachment(attachment.id) } }
                }
            }
            // The surface body with the attach buttons, the mode pills (deep thinking, web search,
            // work mode, tools), the edit banner and the send row; the sheets below open from its
            // pills.
            ChatInputBarSurfaceContent(
                errorText = error,
                editingMessageId = editingMessageId,
                vibrationEnabled = deepThinkingLevelHapticEnabled,
                context = context,
                imageLauncher = imageLauncher,
                videoLauncher = videoLauncher,
                fileLauncher = fileLauncher,
                deepThinkingEnabled = deepThinkingEnabled,
                onDeepThinkingToggle = onDeepThinkingToggle,
                webSearchEnabled = webSearchEnabled,
                onWebSearchToggle = onWebSearchToggle,
                projectFolderImported = hasProjectFolder,
                workModeEnabled = workModeEnabled,
                onWorkModeToggle = onWorkModeToggle,
                imageContentDescription = imageDesc,
                videoContentDescription = videoDesc,
                fileContentDescription = fileDesc,
                showThinkingSheet = thinkingSheetFlag,
                showSearchSheet = searchSheetFlag,
                showToolSheet = toolSheetFlag,
                onCancelEdit = onCancelEditMessage,
                editingPreview = editingPreview,
                input = input,
                isSending = isSending,
                canSend = canSend,
                onSend = onSend,
                onInputChange = onInputChange,
                onCancelSend = onCancelSend,
                inputPlaceholder = placeholder,
                cancelSendContentDescription = cancelSendDesc,
                sendContentDescription = sendDesc,
            )(this@LiquidGlassSurface)
        }
    }

    // Dismissing the sheet (swipe or scrim tap) only clears the flag; the thinking level itself
    // changes only through the slider's callback.
    if (showThinkingSheet) {
        ModalBottomSheet(
            onDismissRequest = { showThinkingSheet = false },
            sheetState = thinkingSheetState,
            shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(stringResource(R.string.thinking_depth_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(
                    stringResource(R.string.thinking_depth_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Shows the label for the current level; thinkingLabel clamps, so a level outside
                // 0..4 from the caller still gets a label.
                Text(
                    thinkingLabel(thinkingLevel),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // With a 0..4 range and steps = 3 the slider has five stops (the two ends plus
                // three in between), one per level; a drag value of 2.6 rounds to 3, and coerceIn
                // keeps the result inside 0..4.
                Slider(
                    value = thinkingLevel.toFloat(),
                    onValueChange = { onThinkingLevelChange(it.roundToInt().coerceIn(0, 4)) },
                    valueRange = 0f..4f,
                    steps = 3
                )
                // Five labels spread evenly under the slider so each lines up with a stop; only
                // the one matching thinkingLevel takes the primary colour.
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    listOf(0, 1, 2, 3, 4).forEach { level ->
                        Text(
                            text = thinkingLabel(level),
                            color = if (level == thinkingLevel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Spacer(Modifier.height(18.dp))
            }
        }
    }

    // This sheet does not close itself when a provider is chosen; only onDismissRequest clears its
    // flag.
    if (showSearchSheet) {
        ModalBottomSheet(
            onDismissRequest = { showSearchSheet = false },
            sheetState = searchSheetState,
            shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp)
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Title and description here are literal text, not string resources, unlike the
                // other two sheets.
                Text("联网搜索", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(
                    text = "点击输入框中的联网搜索按钮会保持开关状态；长按可选择搜索能力。OpenAI Responses 与 Gemini 将携带内置联网搜索参数，其它提供商会收到明确联网搜索系统提示。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The first row shows on/off with the current provider's title, and tapping it
                // flips the switch by calling onWebSearchToggle with the inverse of
                // webSearchEnabled.
                SearchSwitchRow(webSearchEnabled, webSearchProvider, onWebSearchToggle)
                // Selection is matched on id, so a webSearchProvider value that matches no entry
                // leaves every row unselected.
                webSearchProviders().forEach { service ->
                    SearchServiceRow(
                        title = service.title,
                        description = service.description,
                        selected = webSearchProvider == service.id,
                        onClick = {
                            onWebSearchProviderChange(service.id)
                            onWebSearchToggle(true)
                        }
                    )
                }
                Spacer(Modifier.height(18.dp))
            }
        }
    }

    // The sheet is drawn only while the flag is set and work mode is on; if work mode is turned
    // off while the flag is true, the sheet disappears but the flag keeps its value.
    if (showToolSheet && workModeEnabled) {
        ModalBottomSheet(
            onDismissRequest = { showToolSheet = false },
            sheetState = toolSheetState,
            shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp)
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = stringResource(R.string.tool_sheet_title),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = stringResource(R.string.tool_sheet_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Each tool row sends the tool's name to onToolSelected and then closes the sheet,
                // so one pick per opening.
                AiAgentToolCatalog.tools.forEach { tool ->
                    ToolRow(tool.title, tool.name, tool.description) {
                        onToolSelected(tool.name)
                        showToolSheet = false
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Literal heading; skills are listed after the tools, in catalog order.
                Text("Agent Skills", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                AiAgentSkillCatalog.skills.forEach { skill ->
                    ToolRow(skill.name, skill.id, skill.description) {
                        // Every parameter is sent with its default value as name=value, joined by
                        // spaces; a skill with id "k" and parameters a (default 1) and b (default
                        // 2) yields "a=1 b=2".
                        val defaults = skill.parameters.joinToString(" ") { "${it.name}=${it.defaultValue}" }
                        // trim drops the trailing space left when a skill has no parameters, so
                        // "run_agent_skill k " becomes "run_agent_skill k".
                        onToolSelected("run_agent_skill ${skill.id} $defaults".trim())
                        showToolSheet = false
                    }
                }
                Spacer(Modifier.height(18.dp))
            }
        }
    }
}

// ==================== 子组件 ====================

@Composable
internal fun ModeButton(
    text: String,
    icon: ImageVector,
    enabled: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    minimumWidth: Dp = 0.dp,
    onLongClick: (() -> Unit)? = null
) {
    // Shared by the background, border and clip, so the press colour and the outline follow the
    // same 16.dp corners.
    val shape = RoundedCornerShape(16.dp)
    // The button owns its interaction source so its pressed state can drive the colour and scale
    // animations below; the clickable is given this same source.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Disabled wins over selected: a disabled button draws the faded variant background even if
    // selected is true.
    val idleBackgroundColor = when {
        !enabled -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f)
        selected -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    // When disabled, the pressed colour equals the idle one, and the target below also requires
    // enabled, so a disabled button shows no press change.
    val pressedBackgroundColor = when {
        !enabled -> idleBackgroundColor
        selected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.82f)
        else -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.78f)
    }
    // A 90 ms colour tween gives the press feedback that the missing ripple would normally provide
    // (indication is null below).
    val backgroundColor by animateColorAsState(
        targetValue = if (isPressed && enabled) pressedBackgroundColor else idleBackgroundColor,
        animationSpec = tween(90),
        label = "modeButtonBackground"
    )
    // Shrinks to 97% while pressed; graphicsLayer scaling changes only how it is drawn, so
    // neighbouring layout does not shift.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.97f else 1f,
        animationSpec = tween(80),
        label = "modeButtonScale"
    )
    // Fixed 34.dp height; minimumWidth only sets a floor, and longer text still widens the button.
    Row(
        modifier = Modifier
            .height(34.dp)
            .widthIn(min = minimumWidth)
            .graphicsLayer {
                // Scale is set inside the graphicsLayer block so the animated value is read at
                // draw time rather than in composition.
                scaleX = pressScale
                scaleY = pressScale
            }
            .clip(shape)
            .background(backgroundColor, shape)
            .border(
                BorderStroke(
                    if (selected) 0.dp else 1.dp,
                    if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.24f)
                ),
                shape
            )
            .then(
                if (onLongClick != null) Modifier.combinedClickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                    onLongClick = onLongClick
                ) else Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick
                )
            )
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon reuses the label text as its content description, so screen readers announce
        // the same text as the label.
        Icon(
            imageVector = icon,
            contentDescription = text,
            modifier = Modifier.size(18.dp),
            tint = when {
                !enabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.42f)
                selected -> MaterialTheme.colorScheme.onPrimary
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
        )
        Text(
            text = text,
            color = when {
                !enabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.42f)
                selected -> MaterialTheme.colorScheme.onPrimary
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1
        )
    }
}

/**
 * One web-search choice: id is what is compared with webSearchProvider and passed to
 * onWebSearchProviderChange, while title and description are display text.
 */
private data class WebSearchService(
    val id: String,
    val title: String,
    val description: String
)

/**
 * Builds a new list on each call; entries are found by id, and the list order is the order of the
 * rows in the search sheet.
 */
private fun webSearchProviders(): List<WebSearchService> = listOf(
    WebSearchService("auto", "自动", "根据当前 API 协议自动携带支持的联网搜索参数。"),
    WebSearchService("openai", "OpenAI", "优先使用 Responses API 的 web_search_preview。"),
    WebSearchService("gemini", "Gemini", "优先使用 Google Search grounding。"),
    WebSearchService("perplexity", "Perplexity", "适合已把默认模型切换为搜索模型的提供商。")
)

/**
 * Looks up the title for a provider id; an id not in the list falls back to the same literal text
 * as the "auto" entry's title.
 */
@Composable
private fun searchProviderTitle(provider: String): String = webSearchProviders().firstOrNull { it.id == provider }?.title ?: "自动"

/**
 * Reuses ToolRow for its layout, so this row also shows the wrench icon and the "title /name"
 * format, with the provider title in the name slot.
 */
@Composable
private fun SearchSwitchRow(enabled: Boolean, provider: String, onToggle: (Boolean) -> Unit) {
    ToolRow(
        title = if (enabled) "已开启" else "已关闭",
        name = searchProviderTitle(provider),
        description = if (enabled) "当前会在请求中启用联网搜索能力。" else "关闭后不会向模型请求联网搜索。",
        onClick = { onToggle(!enabled) }
    )
}

/**
 * Tapping runs onClick only; selection comes entirely from the selected parameter, so the row
 * looks picked only once the caller's provider value changes.
 */
@Composable
private fun SearchServiceRow(
    title: String,
    description: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(20.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Selected takes precedence and only brightens while pressed (0.82 to 0.96 alpha); an
    // unselected row switches to the secondary container colour while pressed.
    val targetColor = when {
        selected -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = if (isPressed) 0.96f else 0.82f)
        isPressed -> MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.76f)
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.58f)
    }
    val backgroundColor by animateColorAsState(
        targetValue = targetColor,
        animationSpec = tween(90),
        label = "searchServiceBackground"
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(backgroundColor, shape)
            .border(
                1.dp,
                if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.30f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.12f),
                shape
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            HugeIcons.GlobalSearch,
            null,
            Modifier.size(27.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        // weight(1f) lets the text column take the rest of the row after the icon, and maxLines =
        // 2 caps the description height.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2
            )
        }
    }
}

/**
 * Shared row for tools, skills and the search switch; it holds no selected state and always draws
 * the same outline.
 */
@Composable
private fun ToolRow(title: String, name: String, description: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // The row's only visual state is pressed versus idle, animated over 90 ms and paired with a
    // slight 0.985 scale.
    val targetColor = if (isPressed) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.82f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.60f)
    }
    val backgroundColor by animateColorAsState(
        targetValue = targetColor,
        animationSpec = tween(90),
        label = "toolRowBackground"
    )
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.985f else 1f,
        animationSpec = tween(80),
        label = "toolRowScale"
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                scaleX = pressScale
                scaleY = pressScale
            }
            .clip(shape)
            .background(backgroundColor, shape)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.12f), shape)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Lucide.Wrench, null, Modifier.size(27.dp), tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Shows the display title followed by "/" and the identifier, for example "Read
            // /read_file" for a tool whose title is "Read" and name is "read_file".
            Text("$title /$name", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2
            )
        }
    }
}

/**
 * Fixed-size chip for one pending attachment; tapping the X runs onRemove and nothing else,
 * leaving removal to the caller.
 */
@Composable
private fun AttachmentChip(attachment: ChatAttachment, onRemove: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.62f), shape)
            .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.18f), shape)
            .padding(start = 9.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The match is on exact strings, so only the "image" and "video" tags from the launchers
        // get their own icons; "file" and any other tag get the paperclip.
        val icon = when (attachment.type) {
            "image" -> Lucide.Image
            "video" -> Lucide.Video
            else -> Lucide.Paperclip
        }
        Icon(icon, null, Modifier.size(15.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(5.dp))
        // A blank name falls back to a localized default; the fixed 120.dp width with ellipsis
        // keeps every chip the same size however long the name.
        Text(
            text = attachment.name.ifBlank { stringResource(R.string.attachment_default_name) },
            modifier = Modifier.width(120.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall
        )
        // 24.dp keeps the remove button compact inside the chip.
        IconButton(onClick = onRemove, modifier = Modifier.size(24.dp)) {
            Icon(
                Lucide.X,
                stringResource(R.string.remove_attachment),
                Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * Clamps before matching, so -1 shows the auto label and 7 shows the ultra label; level 0 also
 * reaches the else branch and shows auto.
 */
@Composable
private fun thinkingLabel(level: Int): String = when (level.coerceIn(0, 4)) {
    1 -> stringResource(R.string.thinking_low)
    2 -> stringResource(R.string.thinking_medium)
    3 -> stringResource(R.string.thinking_high)
    4 -> stringResource(R.string.thinking_ultra)
    else -> stringResource(R.string.thinking_auto)
}
