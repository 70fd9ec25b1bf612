/*
 * Builds one option per (style, label) pair in styles, in list order, and marks the one whose
 * style equals state.colorStyle. A tap may vibrate briefly and then reports the style.
 */
package com.norletro.ai.screen.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.tool.VibrationUtil

@Composable
internal fun ColumnScope.ColorStyleOptions(
    styles: List<Pair<String, String>>,
    state: AiChatUiState,
    context: Context,
    onColorStyleChange: (String) -> Unit
) {
    styles.forEach { (style, label) ->
        SettingsOption(
            label,
            state.colorStyle == style,
            onClick = remember(state, context, onColorStyleChange, style) {
                {
                    if (state.vibrationEnabled) VibrationUtil.vibrateShort(context)
                    onColorStyleChange(style)
                }
            }
        )
    }
}
