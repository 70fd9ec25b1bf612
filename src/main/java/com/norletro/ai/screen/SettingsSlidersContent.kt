/*
 * Draws the chat-parameter settings: a header, then sliders for temperature, maximum tokens and
 * maximum context rounds. Each slider writes a caller-owned MutableState<Float> and then forwards
 * the value to that setting's callback, as a Float for temperature and as a whole Int for the
 * other two.
 */
package com.norletro.ai.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Hash
import com.norletro.ai.R

/**
 * Content is a ColumnScope extension, so it must be called from inside a Column, for example
 * with(content) { Content() }.
 */
internal class SettingsSlidersContent(
    private val temperature: MutableState<Float>,
    private val onTemperatureChange: (Float) -> Unit,
    private val maxTokens: MutableState<Float>,
    private val onMaxTokensChange: (Int) -> Unit,
    private val maxRounds: MutableState<Float>,
    private val onMaxContextRoundsChange: (Int) -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        HeaderLine(
            icon = Lucide.Hash,
            title = stringResource(R.string.chat_parameters),
            subtitle = stringResource(R.string.settings_api_subtitle)
        )
        Spacer(modifier = Modifier.height(8.dp))

        val temperatureLabel = stringResource(R.string.temperature_label)
        // Because remember is keyed on the state and the callback, the same lambda is kept across
        // recompositions and is rebuilt only when either key changes.
        val onTemperatureValueChange: (Float) -> Unit = remember(temperature, onTemperatureChange) {
            { value: Float ->
                temperature.value = value
                // The state is written before the callback runs. The Float is neither rounded nor
                // clamped here, and 0..2 is only the range given to the slider.
                onTemperatureChange(value)
            }
        }
        ValueSlider(
            title = temperatureLabel,
            value = temperature.value,
            range = 0f..2f,
            onValueChange = onTemperatureValueChange
        )

        val maxTokensLabel = stringResource(R.string.max_tokens_label)
        val onMaxTokensValueChange: (Float) -> Unit = remember(maxTokens, onMaxTokensChange) {
            { value: Float ->
                // Clamp to the slider range before reporting a whole token count
                maxTokens.value = value.coerceIn(1f, 1_000_000f)
                // This reads back the clamped state, so 0.4 is reported as 1 and 2048.7 as 2048,
                // because toInt truncates.
                onMaxTokensChange(maxTokens.value.toInt())
            }
        }
        ValueSlider(
            title = maxTokensLabel,
            value = maxTokens.value,
            range = 1f..1_000_000f,
            onValueChange = onMaxTokensValueChange
        )

        val maxRoundsLabel = stringResource(R.string.max_context_rounds_label)
        val onMaxRoundsValueChange: (Float) -> Unit = remember(maxRounds, onMaxContextRoundsChange) {
            { value: Float ->
                maxRounds.value = value
                // No clamp is applied here. toInt truncates, so 5.9 is reported as 5 while the
                // state keeps 5.9.
                onMaxContextRoundsChange(value.toInt())
            }
        }
        ValueSlider(
            title = maxRoundsLabel,
            value = maxRounds.value,
            range = 1f..32f,
            onValueChange = onMaxRoundsValueChange
        )
    }
}
