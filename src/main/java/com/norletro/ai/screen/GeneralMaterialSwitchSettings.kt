package com.norletro.ai.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.ToggleRight

/**
 * Style of the switches: outline of the checked track, size, and the alphas of the checked track,
 * its decoration, the thumb and the unchecked track. Each control writes its state, then reports.
 */
@Composable
fun GeneralMaterialSwitchSettings(
    outlineCheckedTrackState: MutableState<Boolean>,
    onMaterialSwitchOutlineCheckedTrackChange: (Boolean) -> Unit,
    materialSwitchScaleState: MutableState<Float>,
    onMaterialSwitchScaleChange: (Float) -> Unit,
    checkedTrackAlphaState: MutableState<Float>,
    onMaterialSwitchCheckedTrackAlphaChange: (Float) -> Unit,
    checkedDecorationAlphaState: MutableState<Float>,
    onMaterialSwitchCheckedDecorationAlphaChange: (Float) -> Unit,
    thumbAlphaState: MutableState<Float>,
    onMaterialSwitchThumbAlphaChange: (Float) -> Unit,
    uncheckedTrackAlphaState: MutableState<Float>,
    onMaterialSwitchUncheckedTrackAlphaChange: (Float) -> Unit
) {
    HeaderLine(Lucide.ToggleRight, "开关样式", "调整设置页开关的描边、大小和透明度")
    Spacer(modifier = Modifier.height(14.dp))
    SwitchRow("选中轨道描边", "开启后选中的开关轨道显示描边", outlineCheckedTrackState.value) {
        outlineCheckedTrackState.value = it
        onMaterialSwitchOutlineCheckedTrackChange(it)
    }
    ValueSlider("开关大小", materialSwitchScaleState.value, 0.6f..1.4f) {
        materialSwitchScaleState.value = it
        onMaterialSwitchScaleChange(it)
    }
    ValueSlider("选中轨道透明度", checkedTrackAlphaState.value, 0f..1f) {
        checkedTrackAlphaState.value = it
        onMaterialSwitchCheckedTrackAlphaChange(it)
    }
    ValueSlider("选中装饰透明度", checkedDecorationAlphaState.value, 0f..1f) {
        checkedDecorationAlphaState.value = it
        onMaterialSwitchCheckedDecorationAlphaChange(it)
    }
    ValueSlider("滑块透明度", thumbAlphaState.value, 0f..1f) {
        thumbAlphaState.value = it
        onMaterialSwitchThumbAlphaChange(it)
    }
    ValueSlider("未选中轨道透明度", uncheckedTrackAlphaState.value, 0f..1f) {
        uncheckedTrackAlphaState.value = it
        onMaterialSwitchUncheckedTrackAlphaChange(it)
    }
}
