/*
 * Holds the app's settings as one immutable value, with a default for every field so an instance
 * can be built with no arguments, and changes are made by copying. Chat and drawing providers are
 * kept in separate lists, each with its own selected id, and two derived properties resolve which
 * provider is in use.
 */
package com.norletro.ai.data.store

import com.norletro.ai.model.AiProvider

/**
 * Nothing here checks the values, so out-of-range radii, alphas, sizes or row counts pass through
 * as given.
 */
data class AppConfigData(
    val providers: List<AiProvider> = emptyList(),
    val activeProviderId: String = "",
    val drawingProviders: List<AiProvider> = emptyList(),
    val activeDrawingProviderId: String = "",
    val vibrationEnabled: Boolean = false,
    val isImmersiveMode: Boolean = false,
    val themeMode: String = "system",
    val colorStyle: String = "dynamic",
    val bottomNavStyle: String = "floating",
    val bottomLabelStyle: String = "selected",
    val navigationEffectStyle: String = "aura",
    val bottomNavBlurEnabled: Boolean = false,
    val bottomNavBlurRadius: Float = 0f,
    val inputBlurEnabled: Boolean = false,
    val inputBlurRadius: Float = 0f,
    val liquidGlassIntensity: Float = 0.6f,
    val liquidGlassTintAlpha: Float = 0.25f,
    val liquidGlassEdgeAlpha: Float = 0.35f,
    val liquidGlassSpecularAlpha: Float = 0.18f,
    val liquidGlassNoiseAlpha: Float = 0.08f,
    val languageCode: String = "zh",
    val workModeEnabled: Boolean = false,
    val projectFolderUri: String = "",
    val projectFolderPath: String = "",
    val deepThinkingEnabled: Boolean = false,
    val thinkingLevel: Int = 0,
    val webSearchEnabled: Boolean = false,
    val webSearchProvider: String = "auto",
    val materialSwitchOutlineCheckedTrack: Boolean = false,
    val materialSwitchScale: Float = 1f,
    val materialSwitchCheckedTrackAlpha: Float = 1f,
    val materialSwitchCheckedDecorationAlpha: Float = 1f,
    val materialSwitchThumbAlpha: Float = 1f,
    val materialSwitchUncheckedTrackAlpha: Float = 1f,
    val hideAgentHint: Boolean = false,
    val danmakuEnabled: Boolean = false,
    val danmakuShowSystem: Boolean = false,
    val danmakuTextSize: Float = 15f,
    val danmakuMaxLength: Int = 48,
    val danmakuAlpha: Float = 0.82f,
    val danmakuRows: Int = 3,
    val danmakuSpeed: Float = 1.0f
) {
    // Returns the provider whose id matches activeProviderId. If no id matches, it falls back to
    // the first entry, and it is null only when the list is empty. For example, ids [a, b] with
    // active id c gives a.
    val activeProvider: AiProvider?
        get() = providers.find { it.id == activeProviderId } ?: providers.firstOrNull()

    // Uses the same match-then-first lookup on the drawing list with its own id, so the chat and
    // drawing selections are resolved independently.
    val activeDrawingProvider: AiProvider?
        get() = drawingProviders.find { it.id == activeDrawingProviderId } ?: drawingProviders.firstOrNull()

}
