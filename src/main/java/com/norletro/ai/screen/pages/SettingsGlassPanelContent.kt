/*
 * Renders the interface-configuration section of a settings panel into a caller's Column. The
 * section reads every displayed value from the held AiChatUiState and reports each user edit
 * through the matching callback, without changing that state itself. A switch or slider therefore
 * shows a new value only once the caller passes in updated state. The danmaku sub-options and the
 * two blur-radius sliders are shown only while their switch is on in that state. Settings stored
 * as whole numbers are edited on float sliders and converted back before their callback runs.
 */
package com.norletro.ai.screen.pages

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norletro.ai.R
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.screen.SettingsGroup
import com.norletro.ai.screen.ValueSlider
import com.norletro.ai.tool.VibrationUtil
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Holds one callback per setting, and styles is passed straight through to the colour-style
 * picker. The instance keeps no state of its own, so a fresh state needs a fresh instance before
 * the panel shows it.
 */
internal class SettingsGlassPanelContent(
    private val state: AiChatUiState,
    private val context: Context,
    private val onVibrationChange: (Boolean) -> Unit,
    private val onHideAgentHintChange: (Boolean) -> Unit,
    private val onDanmakuEnabledChange: (Boolean) -> Unit,
    private val onBottomNavBlurEnabledChange: (Boolean) -> Unit,
    private val onBottomNavBlurRadiusChange: (Float) -> Unit,
    private val onInputBlurEnabledChange: (Boolean) -> Unit,
    private val onInputBlurRadiusChange: (Float) -> Unit,
    private val onDanmakuShowSystemChange: (Boolean) -> Unit,
    private val onDanmakuTextSizeChange: (Float) -> Unit,
    private val onDanmakuMaxLengthChange: (Int) -> Unit,
    private val onDanmakuAlphaChange: (Float) -> Unit,
    private val onDanmakuRowsChange: (Int) -> Unit,
    private val onDanmakuSpeedChange: (Float) -> Unit,
    private val onLanguageChange: (String) -> Unit,
    private val onThemeModeChange: (String) -> Unit,
    private val styles: List<Pair<String, String>>,
    private val onColorStyleChange: (String) -> Unit,
    private val onBottomNavStyleChange: (String) -> Unit,
    private val onBottomLabelStyleChange: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            stringResource(R.string.ui_config),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary
        )
        Text(
            stringResource(R.string.settings_ui_panel_desc),
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Keyed on state, context and the callback, so a new panel instance rebuilds the lambda
        // against its own state. While vibration is on, turning it off still gives one last short
        // vibration, and turning it on gives none.
        val vibrationToggle = remember(state, context, onVibrationChange) {
            { enabled: Boolean ->
                // Only vibrate while feedback is still enabled before the change
                if (state.vibrationEnabled) {
                    VibrationUtil.vibrateShort(context)
                }
                onVibrationChange(enabled)
            }
        }
        MaterialSwitchRow(
            stringResource(R.string.vibration_feedback),
            stringResource(R.string.vibration_feedback_desc),
            state.vibrationEnabled,
            vibrationToggle,
            state
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp))
        MaterialSwitchRow(
            stringResource(R.string.hide_agent_hint_title),
            stringResource(R.string.hide_agent_hint_desc),
            state.hideAgentHint,
            onHideAgentHintChange,
            state
        )
        // Unlike the rows around it, these labels are literal strings rather than string
        // resources.
        MaterialSwitchRow(
            "弹幕通知",
            "开启后，聊天室新消息会在应用顶部以弹幕飘过",
            state.danmakuEnabled,
            onDanmakuEnabledChange,
            state
        )
        // The whole danmaku block leaves the composition when the switch is off, so its sliders
        // are not drawn at all rather than being disabled.
        if (state.danmakuEnabled) {
            // Draws a rounded card behind the danmaku options using the theme surface at 54%
            // alpha. The outer padding leaves a gap above the card, and the inner padding insets
            // its contents.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .background(
                        MaterialTheme.colorScheme.surface.copy(alpha = 0.54f),
                        RoundedCornerShape(22.dp)
                    )
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                MaterialSwitchRow(
                    "显示系统提示",
                    "开启后，加入、离开、撤回等提示也会以弹幕显示",
                    state.danmakuShowSystem,
                    onDanmakuShowSystemChange,
                    state
                )
                // The label truncates the value, so 15.9 shows as "15 sp". Read the same way as
                // the length slider, 15 steps split 12..28 into 16 whole-number stops.
                ValueSlider(
                    "弹幕字号",
                    state.danmakuTextSize,
                    12f..28f,
                    15,
                    "${state.danmakuTextSize.toInt()} sp",
                    onDanmakuTextSizeChange
                )
                val maxLength = state.danmakuMaxLength.toFloat()
                // The slider reports floats; the setting is stored as a whole number
                val maxLengthChange = remember(onDanmakuMaxLengthChange) {
                    { value: Float -> onDanmakuMaxLengthChange(value.roundToInt()) }
                }
                // Read as the slider's step count, 107 splits 12..120 into 108 intervals of 1, so
                // every stop is a whole character count and roundToInt() only drops float noise.
                ValueSlider(
                    "消息长度",
                    maxLength,
                    12f..120f,
                    107,
                    "${state.danmakuMaxLength} 字",
                    maxLengthChange
                )
                // With 75 steps, 0.24..1 splits into 76 intervals of 0.01. The label multiplies by
                // 100 and truncates, so 0.24 shows "24%" and 1.0 shows "100%".
                ValueSlider(
                    "透明度",
                    state.danmakuAlpha,
                    0.24f..1f,
                    75,
                    "${(state.danmakuAlpha * 100).toInt()}%",
                    onDanmakuAlphaChange
                )
                val rows = state.danmakuRows.toFloat()
                // Converts by truncation rather than rounding, so a reported 3.6 becomes 3.
                val rowsChange = remember(onDanmakuRowsChange) {
                    { value: Float -> onDanmakuRowsChange(value.toInt()) }
                }
                // With 4 steps, 1..6 splits into 5 intervals of 1, giving the six row counts 1
                // through 6.
                ValueSlider(
                    "弹幕行数",
                    rows,
                    1f..6f,
                    4,
                    "${state.danmakuRows} 行",
                    rowsChange
                )
                // With 24 steps, 0.5..3 splits into 25 intervals of 0.1. The label is formatted
                // with the device's default locale, so the decimal separator may be a comma, as in
                // "1,5x".
                ValueSlider(
                    "移动速度",
                    state.danmakuSpeed,
                    0.5f..3f,
                    24,
                    "${String.format(Locale.getDefault(), "%.1f", state.danmakuSpeed)}x",
                    onDanmakuSpeedChange
                )
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp))
        // The option groups that follow each receive state, so each can mark its current
        // selection, plus the one callback that reports a new choice.
        SettingsGroup(stringResource(R.string.language)) {
            LanguageOptions(state, onLanguageChange)
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp))
        SettingsGroup(stringResource(R.string.theme_mode)) {
            ThemeModeOptions(state, onThemeModeChange)
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp))
        SettingsGroup(stringResource(R.string.color_style)) {
            // This is the only picker that also receives context and the styles list from the
            // constructor.
            ColorStyleOptions(styles, state, context, onColorStyleChange)
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp))
        SettingsGroup(stringResource(R.string.bottom_nav_style)) {
            BottomNavStyleOptions(state, onBottomNavStyleChange)
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp))
        SettingsGroup(stringResource(R.string.bottom_label_style)) {
            BottomLabelStyleOptions(state, onBottomLabelStyleChange)
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp))
        MaterialSwitchRow(
            stringResource(R.string.bottom_nav_blur_title),
            stringResource(R.string.bottom_nav_blur_desc),
            state.bottomNavBlurEnabled,
            onBottomNavBlurEnabledChange,
            state
        )
        // The radius slider appears only while blur is enabled. Its bounds and step are set inside
        // LiquidGlassSlider, not here.
        if (state.bottomNavBlurEnabled) {
            LiquidGlassSlider(
                stringResource(R.string.bottom_nav_blur_amount),
                state.bottomNavBlurRadius,
                onBottomNavBlurRadiusChange
            )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp))
        MaterialSwitchRow(
            stringResource(R.string.input_blur_title),
            stringResource(R.string.input_blur_desc),
            state.inputBlurEnabled,
            onInputBlurEnabledChange,
            state
        )
        // Follows the same pattern as the bottom-bar blur above, but for the input area, with its
        // own enabled flag, radius and callback.
        if (state.inputBlurEnabled) {
            LiquidGlassSlider(
                stringResource(R.string.input_blur_amount),
                state.inputBlurRadius,
                onInputBlurRadiusChange
            )
        }
        // Closes the section with a divider, so any content the caller adds after it in the Column
        // is visually separated.
        HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp))
    }
}
