/*
 * Renders a 36 dp icon button that calls the caller's fullscreen toggle callback and passes the
 * vibration flag on to VibrateIconButton; the fold icon is the same in both modes, and only its
 * accessibility label follows isImmersiveMode.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.FoldVertical
import com.composables.icons.lucide.Lucide
import com.norletro.ai.R
import com.norletro.ai.screen.kit.VibrateIconButton

@Composable
internal fun FullscreenToggleContent(
    onFullscreenToggle: () -> Unit,
    vibrationEnabled: Boolean,
    isImmersiveMode: Boolean,
    modifier: Modifier = Modifier,
) {
    VibrateIconButton(
        onClick = onFullscreenToggle,
        vibrationEnabled = vibrationEnabled,
        modifier = modifier.size(36.dp),
    ) {
        // isImmersiveMode only chooses the spoken label: true gives the exit-fullscreen string,
        // false gives the fullscreen string.
        Icon(
            Lucide.FoldVertical,
            contentDescription = if (isImmersiveMode) stringResource(R.string.exit_fullscreen) else stringResource(R.string.fullscreen),
        )
    }
}
