/*
 * Renders the input bar's glass settings: a header, an input blur switch with a radius slider,
 * then five sliders for the glass parameters. Like the other panels, it only reads values from
 * AiChatUiState and forwards each change through its own callback. The caller must feed the new
 * value back into state for a control to move. The blur radius spans 0 to 32, while the five glass
 * values are fractions from 0 to 1.
 */
package com.norletro.ai.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Sparkles
import com.norletro.ai.R

class LegacyInputGlassSettingsPanel(
    private val state: AiChatUiState,
    private val onInputBlurEnabledChange: (Boolean) -> Unit,
    private val onInputBlurRadiusChange: (Float) -> Unit,
    private val onLiquidGlassIntensityChange: (Float) -> Unit,
    private val onLiquidGlassTintAlphaChange: (Float) -> Unit,
    private val onLiquidGlassEdgeAlphaChange: (Float) -> Unit,
    private val onLiquidGlassSpecularAlphaChange: (Float) -> Unit,
    private val onLiquidGlassNoiseAlphaChange: (Float) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The header subtitle reuses input_blur_desc, which the switch below also uses as its
        // subtitle.
        HeaderLine(Lucide.Sparkles, "液态玻璃效果", stringResource(R.string.input_blur_desc))

        Spacer(modifier = Modifier.height(14.dp))

        SwitchRow(
            title = stringResource(R.string.input_blur_title),
            subtitle = stringResource(R.string.input_blur_desc),
            checked = state.inputBlurEnabled,
            onCheckedChange = onInputBlurEnabledChange,
        )

        ValueSlider(
            title = stringResource(R.string.input_blur_amount),
            value = state.inputBlurRadius,
            range = 0f..32f,
            onValueChange = onInputBlurRadiusChange,
        )

        // These calls pass arguments positionally in the same order as the named call above:
        // title, value, range, callback. A value of 0.5 therefore sits midway along its slider.
        ValueSlider("玻璃强度", state.liquidGlassIntensity, 0f..1f, onLiquidGlassIntensityChange)
        ValueSlider("玻璃染色", state.liquidGlassTintAlpha, 0f..1f, onLiquidGlassTintAlphaChange)
        ValueSlider("玻璃边缘", state.liquidGlassEdgeAlpha, 0f..1f, onLiquidGlassEdgeAlphaChange)
        ValueSlider("玻璃高光", state.liquidGlassSpecularAlpha, 0f..1f, onLiquidGlassSpecularAlphaChange)
        ValueSlider("玻璃噪声", state.liquidGlassNoiseAlpha, 0f..1f, onLiquidGlassNoiseAlphaChange)
    }
}
