/*
 * Keeps the drawing form's fields and the generation result in local state and wires them into two
 * panels. The description fields survive recreation, the prompt is rebuilt from them on every
 * recomposition, and DrawingSection edits those same state objects. DrawingResultContent receives
 * the finished prompt together with the loading, message and image-byte states. Those states live
 * here, so they last as long as the page stays composed.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norletro.ai.R
import com.norletro.ai.screen.AiChatUiState

/**
 * The drawing tab: the description fields, the prompt built from them, and the image generated
 * with the active drawing provider.
 */
@Composable
fun DrawingPage(
    state: AiChatUiState,
    onFullscreenToggle: () -> Unit,
    onAuthorizationRequired: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The subject and ratio start empty. The other fields start from localized defaults read once,
    // at first composition. Saved values then win over the defaults, even after a language change.
    val subject = rememberSaveable { mutableStateOf("") }
    val style = rememberSaveable { mutableStateOf(context.getString(R.string.drawing_default_style)) }
    val composition = rememberSaveable { mutableStateOf(context.getString(R.string.drawing_default_composition)) }
    val lighting = rememberSaveable { mutableStateOf(context.getString(R.string.drawing_default_lighting)) }
    val ratio = rememberSaveable { mutableStateOf("") }
    val negative = rememberSaveable { mutableStateOf(context.getString(R.string.drawing_default_negative)) }
    // Loading, message and bytes use plain remember, so an in-progress result or a generated image
    // is lost on recreation.
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val bytes = remember { mutableStateOf<ByteArray?>(null) }
    // The prompt pieces are re-read from resources on each composition, so the prompt follows the
    // current locale.
    val strings = DrawingPromptStrings(
        positivePrefix = stringResource(R.string.drawing_prompt_positive_prefix),
        separator = stringResource(R.string.drawing_prompt_separator),
        qualitySuffix = stringResource(R.string.drawing_prompt_quality_suffix),
        paramsPrefix = stringResource(R.string.drawing_prompt_params_prefix),
        paramsSuffix = stringResource(R.string.drawing_prompt_params_suffix),
        negativePrefix = stringResource(R.string.drawing_prompt_negative_prefix),
        negativeDefault = stringResource(R.string.drawing_prompt_negative_default)
    )
    // The prompt is recomputed from the current field values every time any of the six states
    // changes.
    val prompt = strings.buildPrompt(subject.value, style.value, composition.value, lighting.value, ratio.value, negative.value)
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.drawing_page_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.drawing_page_desc), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            FullscreenToggleContent(onFullscreenToggle, state.vibrationEnabled, state.isImmersiveMode)
        }
        Spacer(Modifier.height(16.dp))
        // The MutableState objects themselves are passed, so typing in DrawingSection recomposes
        // this page and rebuilds the prompt.
        SettingsGlassPanel { DrawingSection(subject, style, composition, lighting, ratio, negative) }
        Spacer(Modifier.height(16.dp))
        SettingsGlassPanel {
            // The clipboard, scope and string resources are resolved here and handed down. The
            // three result states are shared so the result panel can update them.
            DrawingResultContent(
                result = prompt,
                context = context,
                state = state,
                clipboardManager = LocalClipboardManager.current,
                copyToastText = stringResource(R.string.drawing_copy_toast),
                onAuthorizationRequired = onAuthorizationRequired,
                scope = scope,
                drawingErrorPrefix = stringResource(R.string.drawing_error_prefix),
                drawingLoading = loading,
                drawingMessage = message,
                drawingBytes = bytes
            )
        }
        // This adds 110dp of empty space at the end of the scrolling column.
        Spacer(Modifier.height(110.dp))
    }
}
