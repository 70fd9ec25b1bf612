/*
 * Renders a result section inside a Compose column. It shows the result text, a button that copies
 * the text to the clipboard, and a button that asks the active drawing provider for an image.
 * Before launching fetchGeneratedImage on the caller's scope, the generate click checks that a
 * provider exists and, for the built-in one, that a drawing card is usable. The spinner, button
 * label, decoded image and status line all recompose from the loading, message and bytes states
 * that the click handler and fetchGeneratedImage write.
 */
package com.norletro.ai.screen.pages

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Palette
import com.norletro.ai.R
import com.norletro.ai.auth.CardScope
import com.norletro.ai.auth.CloudAuthStore
import com.norletro.ai.screen.AiChatUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The three MutableState values belong to the caller and are written here and by fetchGeneratedImage.
 * The result text drives both the copy button and the drawing prompt.
 */
@Composable
fun ColumnScope.DrawingResultContent(
    result: String,
    context: Context,
    state: AiChatUiState,
    clipboardManager: ClipboardManager,
    copyToastText: String,
    onAuthorizationRequired: () -> Unit,
    scope: CoroutineScope,
    drawingErrorPrefix: String,
    drawingLoading: MutableState<Boolean>,
    drawingMessage: MutableState<String>,
    drawingBytes: MutableState<ByteArray?>,
) {
    SectionTitle(stringResource(R.string.drawing_section_result))
    Text(result, modifier = Modifier.padding(top = 4.dp, bottom = 14.dp), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
    // The copy button is disabled for a blank result. A click vibrates if enabled, writes the text
    // to the clipboard, then shows the toast.
    Button({ vibrateIfEnabled(context, state.vibrationEnabled); clipboardManager.setText(AnnotatedString(result)); Toast.makeText(context, copyToastText, Toast.LENGTH_SHORT).show() }, Modifier.fillMaxWidth(), enabled = result.isNotBlank(), shape = RoundedCornerShape(18.dp)) { Text(stringResource(R.string.drawing_copy_result)) }
    Spacer(Modifier.height(10.dp))
    Button({
        vibrateIfEnabled(context, state.vibrationEnabled)
        val provider = state.activeDrawingProvider
        // With no provider, only the message and bytes change. Loading stays false and no request
        // starts, so the button stays usable.
        if (provider == null) { drawingMessage.value = context.getString(R.string.drawing_no_provider); drawingBytes.value = null }
        // The built-in drawing provider needs a usable card
        else if (provider.id == "draw-default" && !CloudAuthStore.isCardUsable(CardScope.DRAWING)) {
            // onAuthorizationRequired runs first. The message is stored and then read back, so the
            // toast shows the same string as the status line.
            onAuthorizationRequired(); drawingMessage.value = context.getString(R.string.card_required_for_drawing_model); drawingBytes.value = null
            Toast.makeText(context, drawingMessage.value, Toast.LENGTH_SHORT).show()
        }
        else {
            // Setting loading first disables the button until fetchGeneratedImage finishes, so
            // repeated taps cannot start overlapping requests. Clearing the message and bytes
            // hides the previous result.
            drawingLoading.value = true; drawingMessage.value = ""; drawingBytes.value = null
            // launch returns at once and the click handler does not wait. This composable never
            // writes false to drawingLoading, so only fetchGeneratedImage can re-enable the
            // button.
            scope.launch { fetchGeneratedImage(provider, result, drawingBytes, drawingErrorPrefix, context, drawingMessage, drawingLoading) }
        }
    }, Modifier.fillMaxWidth(), enabled = result.isNotBlank() && !drawingLoading.value, shape = RoundedCornerShape(18.dp)) {
        // While loading, the spinner takes the icon's place at the same 18dp size, and the label
        // switches to the generating text.
        if (drawingLoading.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Icon(Lucide.Palette, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp)); Text(stringResource(if (drawingLoading.value) R.string.drawing_generating else R.string.drawing_start))
    }
    // remember is keyed on the array reference, so decoding reruns only when a new array is
    // assigned. Null bytes, or bytes that BitmapFactory cannot decode, give a null bitmap, and
    // then no image is drawn.
    val bitmap = remember(drawingBytes.value) { drawingBytes.value?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    if (bitmap != null) { Spacer(Modifier.height(12.dp)); Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))) }
    // The message line appears only when the text is non-blank. Clearing it to an empty string
    // when generation starts hides it until fetchGeneratedImage writes one.
    if (drawingMessage.value.isNotBlank()) { Spacer(Modifier.height(10.dp)); Text(drawingMessage.value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
}
