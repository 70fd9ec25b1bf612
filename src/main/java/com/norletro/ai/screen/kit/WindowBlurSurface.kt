/*
 * Draws a rounded, translucent panel that tries to blur what lies behind it in the window, and
 * shows a flat tinted rounded background when no blur is attached. Tints come from the Material
 * color scheme, switching between dark and light variants by background luminance. A shadowed,
 * clipped and bordered box stacks three layers: a platform View holding the blur or fallback
 * drawable, a diagonal gradient sheen, and the caller's content.
 */
package com.norletro.ai.screen.kit

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WindowBlurSurface(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(28.dp),
    contentAlignment: Alignment = Alignment.Center,
    blurRadius: Dp = 86.dp,
    cornerRadius: Dp = 28.dp,
    lightOverlayAlpha: Float = 0.54f,
    darkOverlayAlpha: Float = 0.64f,
    content: @Composable BoxScope.() -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val density = LocalDensity.current
    // A background luminance below 0.5 selects the dark tints, so a near-black background counts
    // as dark.
    val isDark = colorScheme.background.luminance() < 0.5f
    val overlayColor = if (isDark) {
        // Caller alphas are clamped to a fixed band, so darkOverlayAlpha = 0.95 becomes 0.86.
        colorScheme.surface.copy(alpha = darkOverlayAlpha.coerceIn(0.24f, 0.86f))
    } else {
        Color.White.copy(alpha = lightOverlayAlpha.coerceIn(0.18f, 0.78f))
    }
    val highlightColor = Color.White.copy(alpha = if (isDark) 0.12f else 0.44f)
    val strokeColor = Color.White.copy(alpha = if (isDark) 0.1f else 0.56f)
    val shadowColor = colorScheme.primary.copy(alpha = if (isDark) 0.18f else 0.12f)
    // Dp is converted to whole pixels and clamped to 1..150, so 86.dp at density 2.0 gives 172 px,
    // which becomes 150.
    val blurRadiusPx = with(density) { blurRadius.toPx() }.toInt().coerceIn(1, 150)
    val cornerRadiusPx = with(density) { cornerRadius.toPx() }
    // The color is converted to an ARGB int once, so the factory and update lambdas pass the same
    // value.
    val overlayColorInt = overlayColor.toArgb()

    // The shadow comes before the clip so the clip does not cut it off, and the border is drawn
    // inside the clipped shape.
    Box(
        modifier = modifier
            .shadow(
                elevation = 18.dp,
                shape = shape,
                clip = false,
                ambientColor = shadowColor,
                spotColor = shadowColor,
            )
            .clip(shape)
            .border(0.8.dp, strokeColor, shape),
        contentAlignment = contentAlignment,
    ) {
        // The factory sets the fallback at once, so the View has a background before update first
        // tries attach.
        AndroidView(
            modifier = Modifier.matchParentSize(),
            factory = { context ->
                View(context).apply {
                    background = WindowBlurBackground.fallbackDrawable(
                        color = overlayColorInt,
                        cornerPx = cornerRadiusPx,
                    )
                }
            },
            update = { view ->
                val attached = WindowBlurBackground.attach(
                    view = view,
                    blurRadius = blurRadiusPx,
                    cornerDp = cornerRadius.value,
                    overlayColor = overlayColorInt,
                    cornerPx = cornerRadiusPx,
                )
                // Without a window blur, keep the plain translucent fallback.
                if (!attached) {
                    view.background = WindowBlurBackground.fallbackDrawable(
                        color = overlayColorInt,
                        cornerPx = cornerRadiusPx,
                    )
                }
            },
        )
        // The gradient ends at a fixed pixel offset, not the panel size, so on larger panels the
        // last color fills the area past that point.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            highlightColor,
                            colorScheme.primary.copy(alpha = if (isDark) 0.08f else 0.1f),
                            overlayColor.copy(alpha = if (isDark) 0.42f else 0.36f),
                            colorScheme.surfaceVariant.copy(alpha = if (isDark) 0.2f else 0.16f),
                        ),
                        start = Offset.Zero,
                        end = Offset(820f, 980f),
                    ),
                ),
        )
        // The content is drawn last, above the blur and sheen layers.
        content()
    }
}
