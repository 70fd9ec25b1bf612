package com.norletro.ai.screen.kit

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.norletro.ai.tool.VibrationUtil

/** An IconButton that gives a short tick before [onClick] when [vibrationEnabled] is on. */
@Composable
fun VibrateIconButton(
    onClick: () -> Unit,
    vibrationEnabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    IconButton(
        onClick = {
            if (vibrationEnabled) VibrationUtil.vibrateShort(context)
            onClick()
        },
        modifier = modifier,
        content = content
    )
}
