/*
 * Renders a chat input panel from values and callbacks passed in through the constructor. The
 * panel is a column of four parts: a horizontally scrolling row of attachment pickers and mode
 * pills, an optional error line, an optional banner shown while a message is being edited, and a
 * text field with a send or cancel button. Each click handler is a local lambda rebuilt on every
 * composition. It may trigger a short vibration, then starts a file picker, calls a caller
 * callback, or sets one of three caller-owned MutableState flags that open settings sheets. Apart
 * from the scroll position, nothing persists here, so the caller must recompose with new values to
 * change what is shown.
 */
package com.norletro.ai.screen.kit

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.ArrowRight
import com.composables.icons.lucide.Brain
import com.composables.icons.lucide.FolderKanban
import com.composables.icons.lucide.Image
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Paperclip
import com.composables.icons.lucide.Video
import com.composables.icons.lucide.Wrench
import com.composables.icons.lucide.X
import com.norletro.ai.R
import com.norletro.ai.tool.VibrationUtil
import me.quanebex.hugeicons.HugeIcons
import me.quanebex.hugeicons.stroke.GlobalSearch

/**
 * Every field is a per-composition snapshot. The three launchers take an array of MIME types and
 * return a nullable Uri to whoever registered them. The three MutableState flags are shared with
 * the caller, which decides when a sheet opens and closes; this class only ever sets them to true.
 */
internal class ChatInputBarSurfaceContent(
    private val errorText: String?,
    private val editingMessageId: String,
    private val vibrationEnabled: Boolean,
    private val context: Context,
    private val imageLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val videoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val fileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val deepThinkingEnabled: Boolean,
    private val onDeepThinkingToggle: () -> Unit,
    private val webSearchEnabled: Boolean,
    private val onWebSearchToggle: (Boolean) -> Unit,
    private val projectFolderImported: Boolean,
    private val workModeEnabled: Boolean,
    private val onWorkModeToggle: () -> Unit,
    private val imageContentDescription: String,
    private val videoContentDescription: String,
    private val fileContentDescription: String,
    private val showThinkingSheet: MutableState<Boolean>,
    private val showSearchSheet: MutableState<Boolean>,
    private val showToolSheet: MutableState<Boolean>,
    private val onCancelEdit: () -> Unit,
    private val editingPreview: String,
    private val input: String,
    private val isSending: Boolean,
    private val canSend: Boolean,
    private val onSend: () -> Unit,
    private val onInputChange: (String) -> Unit,
    private val onCancelSend: () -> Unit,
    private val inputPlaceholder: String,
    private val cancelSendContentDescription: String,
    private val sendContentDescription: String,
) {
    // Whole-surface input panel with mode pills, edit state, and send controls.
    @Composable
    operator fun invoke(scope: BoxScope) {
            val onImagePickerClick = {
                if (vibrationEnabled) {
                    VibrationUtil.vibrateShort(context)
                }
                imageLauncher.launch(arrayOf("image/*"))
            }
            val onVideoPickerClick = {
                if (vibrationEnabled) {
                    VibrationUtil.vibrateShort(context)
                }
                videoLauncher.launch(arrayOf("video/*"))
            }
            val onFilePickerClick = {
                if (vibrationEnabled) {
                    VibrationUtil.vibrateShort(context)
                }
                fileLauncher.launch(arrayOf("*/*"))
            }
            // No value is passed, so the caller flips its own deep-thinking state. Compare the web
            // search handler, which computes the new value here.
            val onDeepThinkingClick = {
                if (vibrationEnabled) {
                    VibrationUtil.vibrateShort(context)
                }
                onDeepThinkingToggle()
            }
            // Setting the shared flag is the only effect. Closing the sheet and resetting the flag
            // happen wherever the flag is observed.
            val onThinkingSettingsClick = {
                if (vibrationEnabled) {
                    VibrationUtil.vibrateShort(context)
                }
                showThinkingSheet.value = true
            }
            // The new value is the negation of the snapshot taken at composition. For example, if
            // webSearchEnabled is false, this calls onWebSearchToggle(true).
            val onWebSearchClick = {
                if (vibrationEnabled) {
                    VibrationUtil.vibrateShort(context)
                }
                onWebSearchToggle(!webSearchEnabled)
            }
            // Bound to the long click of the search pill, so a plain tap toggles search and a long
            // press opens its settings.
            val onSearchSettingsClick = {
                if (vibrationEnabled) {
                    VibrationUtil.vibrateShort(context)
                }
                showSearchSheet.value = true
            }
            // This lambda does not check projectFolderImported itself; that value reaches
            // ModeButton only as its enabled argument.
            val onWorkModeClick = {
                if (vibrationEnabled) {
                    VibrationUtil.vibrateShort(context)
                }
                onWorkModeToggle()
            }
            // When work mode is off, the whole body is skipped, including the vibration. The tool
            // sheet can therefore only be opened from here while work mode is on.
            val onToolSettingsClick = {
                if (workModeEnabled) {
                    if (vibrationEnabled) {
                        VibrationUtil.vibrateShort(context)
                    }
                    showToolSheet.value = true
                }
            }
            // canSend is checked again even though the button also receives enabled = canSend.
            // This keeps vibration and onSend from running on a stale tap. isSending is not
            // checked because this button is only rendered when isSending is false.
            val onSendClick = {
                if (canSend) {
                    if (vibrationEnabled) {
                        VibrationUtil.vibrateShort(context)
                    }
                    onSend()
                }
            }
            // The cancel path has no guard. Whenever the cancel button is shown, a tap always
            // reaches onCancelSend.
            val onCancelSendClick = {
                if (vibrationEnabled) {
                    VibrationUtil.vibrateShort(context)
                }
                onCancelSend()
            }
            // The 7.dp spacing applies only between children that are actually emitted, so the
            // error line and the edit banner add no gap when they are absent.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // 上半部分：附件和功能按钮行（全部可横向滚动）
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 图片附件
                    IconButton(
                        onClick = onImagePickerClick,
                        modifier = Modifier.size(40.dp)
                    ) {
                        // Each attachment icon is 21.dp inside a 40.dp button, which keeps the
                        // touch target larger than the glyph. The video and file buttons use the
                        // same sizes.
                        Icon(
                            imageVector = Lucide.Image,
                            contentDescription = imageContentDescription,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(21.dp),
                        )
                    }

                    // 视频附件
                    IconButton(
                        onClick = onVideoPickerClick,
                        modifier = Modifier.size(40.dp)
                    ) {
                        Icon(
                            imageVector = Lucide.Video,
                            contentDescription = videoContentDescription,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(21.dp),
                        )
                    }

                    // 文件附件
                    IconButton(
                        onClick = onFilePickerClick,
                        modifier = Modifier.size(40.dp)
                    ) {
                        Icon(
                            imageVector = Lucide.Paperclip,
                            contentDescription = fileContentDescription,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(21.dp),
                        )
                    }

                    // The long press opens the thinking settings sheet, while a tap only toggles
                    // the mode.
                    ModeButton(
                        text = stringResource(id = R.string.deep_thinking),
                        icon = Lucide.Brain,
                        enabled = true,
                        selected = deepThinkingEnabled,
                        onClick = onDeepThinkingClick,
                        onLongClick = onThinkingSettingsClick,
                    )

                    // The label is a hard-coded literal rather than a string resource, so it does
                    // not follow the app's localisation like the neighbouring pills do.
                    ModeButton(
                        text = "联网搜索",
                        icon = HugeIcons.GlobalSearch,
                        enabled = true,
                        selected = webSearchEnabled,
                        onClick = onWebSearchClick,
                        onLongClick = onSearchSettingsClick,
                    )

                    // No onLongClick is passed, so this pill has no settings entry point.
                    ModeButton(
                        text = stringResource(id = R.string.work_mode_short),
                        icon = Lucide.FolderKanban,
                        enabled = projectFolderImported,
                        selected = workModeEnabled,
                        onClick = onWorkModeClick,
                    )

                    // selected mirrors the tool sheet flag, so this pill shows as selected exactly
                    // while that sheet is open. Its enabled state follows workModeEnabled,
                    // matching the guard in onToolSettingsClick.
                    ModeButton(
                        text = stringResource(id = R.string.tools_short),
                        icon = Lucide.Wrench,
                        enabled = workModeEnabled,
                        selected = showToolSheet.value,
                        onClick = onToolSettingsClick,
                    )

                }
                // isNullOrBlank smart-casts errorText to a non-null String inside this block. An
                // empty or whitespace-only message therefore produces no row.
                if (!errorText.isNullOrBlank()) {
                    Text(
                        text = errorText,
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // A blank editingMessageId means no edit is in progress. Any non-blank id shows
                // the banner, whether or not that message still exists.
                if (editingMessageId.isNotBlank()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .background(
                                MaterialTheme.colorScheme.secondaryContainer.copy(
                                    alpha = 0.62f
                                )
                            )
                            .border(
                                1.dp,
                                MaterialTheme.colorScheme.secondary.copy(alpha = 0.18f),
                                RoundedCornerShape(18.dp)
                            )
                            .padding(start = 12.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the text column all the width left over, which keeps
                        // the close button pinned to the end.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // A hard-coded literal heading, not a string resource.
                            Text(
                                text = "正在编辑消息",
                                color = MaterialTheme.colorScheme.onSecondaryContainer,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            // The text falls back in order: editingPreview, then the current
                            // input, then a fixed literal. For example, with editingPreview blank
                            // and input "hi", the banner shows "hi". A long value is cut to one
                            // line with an ellipsis.
                            Text(
                                text = editingPreview.ifBlank { input }
                                    .ifBlank { "发送后将从此处重新生成" },
                                color = MaterialTheme.colorScheme.onSecondaryContainer.copy(
                                    alpha = 0.78f
                                ),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Unlike the other buttons, cancelling an edit calls onCancelEdit directly
                        // with no vibration. Its icon has a null content description.
                        IconButton(
                            onClick = onCancelEdit,
                            modifier = Modifier.size(30.dp),
                        ) {
                            Icon(
                                imageVector = Lucide.X,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSecondaryContainer,
                                modifier = Modifier.size(17.dp)
                            )
                        }
                    }
                }

                // Bottom row: TextField + Send button row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The keyboard Send action checks both !isSending and canSend, whereas the
                    // on-screen send button relies on being hidden while sending. The field grows
                    // from one to three lines before it scrolls.
                    OutlinedTextField(
                        value = input,
                        onValueChange = onInputChange,
                        textStyle = MaterialTheme.typography.bodySmall.copy(lineHeight = 20.sp),
                        placeholder = {
                            Text(
                                text = inputPlaceholder,
                                fontSize = 20.sp,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.32f),
                                maxLines = 1,
                                overflow = TextOverflow.Visible,
                                softWrap = false,
                            )
                        },
                        modifier = Modifier.weight(1f),
                        maxLines = 3,
                        minLines = 1,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { if (!isSending && canSend) onSend() }),
                        shape = RoundedCornerShape(22.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
                        )
                    )

                    // Fixed gap between the text field and whichever action button follows it.
                    Spacer(Modifier.width(6.dp))

                    // Only one of the two buttons is ever composed. While sending, the send arrow
                    // is replaced by a cancel button in the same 42.dp slot, so the layout width
                    // does not shift.
                    if (isSending) {
                        IconButton(
                            onClick = onCancelSendClick,
                            modifier = Modifier
                                .size(42.dp)
                        ) {
                            Icon(
                                imageVector = Lucide.X,
                                contentDescription = cancelSendContentDescription,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    } else {
                        // enabled = canSend greys the button out and blocks taps. onSendClick
                        // checks canSend again as well.
                        IconButton(
                            onClick = onSendClick,
                            modifier = Modifier
                                .size(42.dp),
                            enabled = canSend,
                        ) {
                            Icon(
                                imageVector = Lucide.ArrowRight,
                                contentDescription = sendContentDescription,
                                modifier = Modifier.size(22.dp)
                            )
                        }
                    }
                }
            }
    }
}
