/*
 * Groups the glass-effect tuning values into one immutable object and exposes it through a static
 * composition local; providing a new value recomposes the whole provided subtree.
 */
package com.norletro.ai.screen.kit

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Every field has a default, so LiquidGlassConfig() is the baseline style the local falls back to.
 */
data class LiquidGlassConfig(
    val intensity: Float = 1f,
    val tintAlpha: Float = 0.18f,
    val edgeAlpha: Float = 0.58f,
    val specularAlpha: Float = 0.42f,
    val noiseAlpha: Float = 0.035f,
    val refractionStrength: Float = 8f,
    val chromaticAberration: Float = 1.25f,
    val innerShadowAlpha: Float = 0.22f,
    val edgeWidth: Float = 18f,
    val highlightWidth: Float = 2.4f,
    val noiseSeed: Int = 2026,
)

/** The glass style LiquidGlassSurface reads; the screen provides it from the settings. */
val LocalLiquidGlassConfig = staticCompositionLocalOf { LiquidGlassConfig() }
