/*
 * Draws a frosted-glass rounded container. LiquidGlassSurface reads a shared style from
 * LocalLiquidGlassConfig, clamps each style value into a fixed range, and derives blur, fill,
 * shadow and gradient values from them. Inside a clipped and bordered Box it stacks a possibly
 * blurred gradient fill, then, only when blur is on, highlight, inner-shade and colored-edge
 * layers plus a dot noise layer, and finally the caller's content on top. The noise layer lays
 * dots on a grid and takes each dot's brightness from hashNoise, so the pattern depends only on
 * grid cell and seed.
 */
package com.norletro.ai.screen.kit

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 统一的磨砂玻璃容器。
 * - 开启模糊时，Android 12+ 使用 RenderEffect 模糊填充层，更低版本退回 Modifier.blur。
 * - 开启模糊时额外叠加镜面高光、内阴影、色散描边与噪点；关闭时保留轻折射填充与描边。
 */
@Composable
fun LiquidGlassSurface(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(30.dp),
    contentAlignment: Alignment = Alignment.Center,
    blurEnabled: Boolean = false,
    blurRadius: Dp = 0.dp,
    content: @Composable BoxScope.() -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    val style = LocalLiquidGlassConfig.current
    val density = LocalDensity.current

    // Blur counts as on only when it is requested and the radius is positive; every blur-dependent
    // value below keys off this flag.
    val enabled = blurEnabled && blurRadius > 0.dp
    val intensity = style.intensity.coerceIn(0.55f, 1.45f)
    // Example: blurRadius 40dp at intensity 1.0 stays 40dp, 5dp is raised to the 10dp floor, and
    // anything above 72dp is capped, so the progress value below stays within 0..1.
    val effectiveBlur = if (enabled) {
        (blurRadius * intensity).coerceIn(10.dp, 72.dp)
    } else 0.dp
    // RenderEffect takes pixels, so the dp radius is converted here.
    val blurPx = with(density) { effectiveBlur.toPx() }
    // 模糊强度在 0..1 之间的归一化进度
    val progress = if (enabled) (effectiveBlur.value / 72f).coerceIn(0f, 1f) else 0f

    val tintA = style.tintAlpha.coerceIn(0.08f, 0.34f)
    val edgeA = style.edgeAlpha.coerceIn(0.18f, 0.72f)
    val specular = style.specularAlpha.coerceIn(0.06f, 0.46f)
    val inner = style.innerShadowAlpha.coerceIn(0.05f, 0.42f)
    // Scales the aberration to a fraction of the edge alpha: a value of 2 gives half of edgeA for
    // the red and cyan stops.
    val chromatic = (style.chromaticAberration.coerceIn(0f, 4f) / 4f) * edgeA
    // Converted to pixels because the gradient offsets below are pixel coordinates.
    val refraction = style.refractionStrength.coerceIn(0f, 18f) * density.density

    // At 40dp (progress about 0.556) the base fill is about 0.59, so stronger blur lets more of
    // the tinted layer show; without blur the surface stays mostly opaque at 0.86.
    val baseFillAlpha = if (enabled) (0.70f - 0.20f * progress).coerceIn(0.42f, 0.78f) else 0.86f
    // Example: tintAlpha 0.2 at progress 0.556 gives 0.2 + 0.16 + 0.1 = 0.46.
    val tintFillAlpha = if (enabled) (tintA + 0.16f + progress * 0.18f).coerceIn(0.22f, 0.54f) else 0.18f

    // The shadow grows with blur, from 12dp up to 22dp at full progress.
    val shadowElevation = 12.dp + 10.dp * progress
    val ambientAlpha = 0.08f + 0.06f * progress
    val spotAlpha = 0.12f + 0.08f * progress

    // shadow comes before clip so the shadow is drawn outside the shape; clip then keeps the fill,
    // the border and every child layer inside it.
    Box(
        modifier = modifier
            .shadow(
                elevation = shadowElevation,
                shape = shape,
                clip = false,
                ambientColor = scheme.primary.copy(alpha = ambientAlpha),
                spotColor = scheme.primary.copy(alpha = spotAlpha)
            )
            .clip(shape)
            .background(scheme.surface.copy(alpha = baseFillAlpha))
            .border(
                width = 0.8.dp,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = edgeA),
                        scheme.primary.copy(alpha = edgeA * 0.22f),
                        scheme.outlineVariant.copy(alpha = edgeA * 0.32f)
                    )
                ),
                shape = shape
            ),
        contentAlignment = contentAlignment
    ) {
        // 模糊层：对本层的折射渐变填充做模糊。
        Box(
            modifier = Modifier
                .matchParentSize()
                .then(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && blurPx > 0f) {
                        // Offscreen compositing renders the layer into its own buffer so the blur
                        // covers the whole layer; DECAL treats pixels beyond the edges as
                        // transparent instead of stretching them.
                        Modifier.graphicsLayer {
                            compositingStrategy = CompositingStrategy.Offscreen
                            renderEffect = RenderEffect
                                .createBlurEffect(blurPx, blurPx, Shader.TileMode.DECAL)
                                .asComposeRenderEffect()
                        }
                    } else if (effectiveBlur > 0.dp) {
                        // Fallback for devices below Android 12.
                        Modifier.blur(effectiveBlur)
                    } else Modifier
                )
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            scheme.surface.copy(alpha = 0.32f + baseFillAlpha * 0.16f),
                            Color.White.copy(alpha = tintA * 0.74f),
                            scheme.primaryContainer.copy(alpha = tintFillAlpha),
                            scheme.surfaceVariant.copy(alpha = tintFillAlpha * 0.68f),
                            scheme.surface.copy(alpha = 0.28f + baseFillAlpha * 0.16f)
                        ),
                        start = Offset(-refraction, 0f),
                        end = Offset(720f + refraction, 900f)
                    )
                )
        )

        // 镜面高光、内阴影、色散描边与噪点：仅在开启模糊时绘制。
        if (enabled) {
            // Radial highlight near the top-left corner; refraction shifts its center and widens
            // its radius.
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                Color.White.copy(alpha = specular * 0.34f + 0.16f),
                                scheme.primary.copy(alpha = tintA * 0.32f),
                                Color.Transparent
                            ),
                            center = Offset(160f - refraction, 120f + (refraction * 0.35f)),
                            radius = 760f + (refraction * 8f)
                        )
                    )
            )
            // Diagonal wash that fades from faint white to a surface-colored shade at the far end,
            // and the shade gets stronger as blur rises.
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                Color.White.copy(alpha = specular * 0.34f),
                                Color.Transparent,
                                scheme.surface.copy(alpha = inner + progress * 0.08f)
                            ),
                            start = Offset.Zero,
                            end = Offset(460f + refraction, 720f)
                        )
                    )
            )
            // Red and cyan stops around a white stop imitate color fringing along the edge; they
            // vanish when chromaticAberration is 0.
            Box(
                Modifier
                    .matchParentSize()
                    .border(
                        width = style.highlightWidth.coerceIn(0.6f, 5f).dp.coerceAtLeast(0.6.dp),
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.Red.copy(alpha = chromatic * 0.18f),
                                Color.White.copy(alpha = edgeA * 0.68f),
                                Color.Cyan.copy(alpha = chromatic * 0.20f),
                                Color.Transparent
                            ),
                            start = Offset(-refraction, 0f),
                            end = Offset(560f + refraction, 620f)
                        ),
                        shape = shape
                    )
            )
            // Noise alpha is capped at 0.09 so the grain stays faint.
            LiquidGlassNoiseLayer(alpha = style.noiseAlpha.coerceIn(0f, 0.09f), seed = style.noiseSeed)
        }

        // Drawn last, so content sits above every decorative layer and is not blurred, since the
        // blur applies only to the sibling fill Box.
        content()
    }
}

@Composable
private fun BoxScope.LiquidGlassNoiseLayer(alpha: Float, seed: Int) {
    // A zero alpha skips drawing entirely.
    if (alpha <= 0f) return
    Canvas(Modifier.matchParentSize()) {
        val w = size.width
        val h = size.height
        // The step is about one 42nd of the shorter side and never below 4 px. For example, a
        // 420x840 px surface gives a step of 10 and a dot radius of 1.2. The floor also keeps both
        // loops advancing on a tiny canvas.
        val step = maxOf(4f, minOf(w, h).coerceAtLeast(1f) / 42f)
        val dotRadius = maxOf(0.45f, step * 0.12f)
        var y = 0f
        var row = 0
        while (y < h) {
            var x = 0f
            var col = 0
            while (x < w) {
                // Brightness comes from the cell indices, not the pixel position, so the same seed
                // yields the same pattern on every redraw.
                val noise = hashNoise(col, row, seed)
                // Each dot's alpha ranges from 35% to 100% of the layer alpha, and the dot sits at
                // the center of its cell.
                drawCircle(
                    color = Color.White.copy(alpha = alpha * (0.35f + 0.65f * noise)),
                    radius = dotRadius,
                    center = Offset(x + step * 0.5f, y + step * 0.5f)
                )
                x += step
                col += 1
            }
            y += step
            row += 1
        }
    }
}

/**
 * Int products wrap on overflow, and xor with unsigned right shifts spreads the high bits into the
 * low ones. The low 16 bits divided by 65535 give a value in 0..1 that is always the same for the
 * same inputs.
 */
private fun hashNoise(x: Int, y: Int, seed: Int): Float {
    val v = (x * 374761393) + (y * 668265263) + (seed * 1442695041)
    val mixed = (v xor (v ushr 13)) * 1274126177
    val unit = ((mixed xor (mixed ushr 16)) and 0xffff) / 65535f
    return unit.coerceIn(0f, 1f)
}
