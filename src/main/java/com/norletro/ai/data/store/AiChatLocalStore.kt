/*
 * Keeps the app's settings, its sidebar chat session list and a first-launch flag in one
 * Preferences DataStore, with every value stored as a string. Three flows read from that store and
 * rebuild typed values each time they map: configFlow parses each key with an inline default,
 * decodes both provider lists from JSON and normalizes them so the built-in entries are present
 * and pinned; sessionsFlow decodes a JSON list; hasLaunchedBeforeFlow reads one boolean. The
 * suspend save methods write back through edit, which the flows then pick up. saveConfig rewrites
 * every setting key in one transaction, while saveSessions and markLaunched each touch a single
 * key.
 */
package com.norletro.ai.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.norletro.ai.R
import com.norletro.ai.auth.NorleTroDefaults
import com.norletro.ai.model.AiProvider
import com.norletro.ai.screen.SidebarSessionItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Top-level delegate, so the process holds a single DataStore for this file name; DataStore does
 * not allow two active instances on the same file, so every reader and writer here goes through
 * this property.
 */
private val Context.norleTroDataStore: DataStore<Preferences> by preferencesDataStore(name = "dev_pilot_chat")

// 聊天本地存储
class AiChatLocalStore(private val context: Context) {
    // ignoreUnknownKeys lets stored JSON that carries fields the current serializable types lack
    // still decode instead of throwing; encodeDefaults writes fields even when they equal their
    // default values.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Every key is a string key, booleans and numbers included: values are written with toString
    // and parsed back by the String? extensions at the end of the class, so an unparsable value
    // reads as its default rather than failing the flow.
    private object Keys {
        val providersJson: Preferences.Key<String> = stringPreferencesKey("providers_json")
        val activeProviderId: Preferences.Key<String> = stringPreferencesKey("active_provider_id")
        val drawingProvidersJson: Preferences.Key<String> = stringPreferencesKey("drawing_providers_json")
        val activeDrawingProviderId: Preferences.Key<String> = stringPreferencesKey("active_drawing_provider_id")
        val sessionsJson: Preferences.Key<String> = stringPreferencesKey("sessions_json")
        val vibrationEnabled: Preferences.Key<String> = stringPreferencesKey("vibration_enabled")
        val isImmersiveMode: Preferences.Key<String> = stringPreferencesKey("is_immersive_mode")
        val themeMode: Preferences.Key<String> = stringPreferencesKey("theme_mode")
        val colorStyle: Preferences.Key<String> = stringPreferencesKey("color_style")
        val bottomNavStyle: Preferences.Key<String> = stringPreferencesKey("bottom_nav_style")
        val bottomLabelStyle: Preferences.Key<String> = stringPreferencesKey("bottom_label_style")
        val navigationEffectStyle: Preferences.Key<String> = stringPreferencesKey("navigation_effect_style")
        val bottomNavBlurEnabled: Preferences.Key<String> = stringPreferencesKey("bottom_nav_blur_enabled")
        val bottomNavBlurRadius: Preferences.Key<String> = stringPreferencesKey("bottom_nav_blur_radius")
        val inputBlurEnabled: Preferences.Key<String> = stringPreferencesKey("input_blur_enabled")
        val inputBlurRadius: Preferences.Key<String> = stringPreferencesKey("input_blur_radius")
        val liquidGlassIntensity: Preferences.Key<String> = stringPreferencesKey("liquid_glass_intensity")
        val liquidGlassTintAlpha: Preferences.Key<String> = stringPreferencesKey("liquid_glass_tint_alpha")
        val liquidGlassEdgeAlpha: Preferences.Key<String> = stringPreferencesKey("liquid_glass_edge_alpha")
        val liquidGlassSpecularAlpha: Preferences.Key<String> = stringPreferencesKey("liquid_glass_specular_alpha")
        val liquidGlassNoiseAlpha: Preferences.Key<String> = stringPreferencesKey("liquid_glass_noise_alpha")
        val languageCode: Preferences.Key<String> = stringPreferencesKey("language_code")
        val workModeEnabled: Preferences.Key<String> = stringPreferencesKey("work_mode_enabled")
        val projectFolderUri: Preferences.Key<String> = stringPreferencesKey("project_folder_uri")
        val projectFolderPath: Preferences.Key<String> = stringPreferencesKey("project_folder_path")
        val deepThinkingEnabled: Preferences.Key<String> = stringPreferencesKey("deep_thinking_enabled")
        val thinkingLevel: Preferences.Key<String> = stringPreferencesKey("thinking_level")
        val webSearchEnabled: Preferences.Key<String> = stringPreferencesKey("web_search_enabled")
        val webSearchProvider: Preferences.Key<String> = stringPreferencesKey("web_search_provider")
        val materialSwitchOutlineCheckedTrack: Preferences.Key<String> = stringPreferencesKey("material_switch_outline_checked_track")
        val materialSwitchScale: Preferences.Key<String> = stringPreferencesKey("material_switch_scale")
        val materialSwitchCheckedTrackAlpha: Preferences.Key<String> = stringPreferencesKey("material_switch_checked_track_alpha")
        val materialSwitchCheckedDecorationAlpha: Preferences.Key<String> = stringPreferencesKey("material_switch_checked_decoration_alpha")
        val materialSwitchThumbAlpha: Preferences.Key<String> = stringPreferencesKey("material_switch_thumb_alpha")
        val materialSwitchUncheckedTrackAlpha: Preferences.Key<String> = stringPreferencesKey("material_switch_unchecked_track_alpha")
        val hideAgentHint: Preferences.Key<String> = stringPreferencesKey("hide_agent_hint")
        val danmakuEnabled: Preferences.Key<String> = stringPreferencesKey("danmaku_enabled")
        val danmakuShowSystem: Preferences.Key<String> = stringPreferencesKey("danmaku_show_system")
        val danmakuTextSize: Preferences.Key<String> = stringPreferencesKey("danmaku_text_size")
        val danmakuMaxLength: Preferences.Key<String> = stringPreferencesKey("danmaku_max_length")
        val danmakuAlpha: Preferences.Key<String> = stringPreferencesKey("danmaku_alpha")
        val danmakuRows: Preferences.Key<String> = stringPreferencesKey("danmaku_rows")
        val danmakuSpeed: Preferences.Key<String> = stringPreferencesKey("danmaku_speed")
        val hasLaunchedBefore: Preferences.Key<String> = stringPreferencesKey("has_launched_before")
    }

    // Each emission rebuilds the whole AppConfigData; a missing key takes the default written
    // beside it, and the danmaku values are clamped here with the same bounds saveConfig uses when
    // writing.
    val configFlow: Flow<AppConfigData> = context.norleTroDataStore.data.map { prefs ->
        val providers = decodeProviders(prefs[Keys.providersJson], listOf(defaultProvider())).let(::normalizeProviders)
        val drawingProviders = decodeProviders(prefs[Keys.drawingProvidersJson], listOf(defaultDrawingProvider())).let(::normalizeDrawingProviders)
        // A stored active id that matches no provider is replaced by the first provider's id; e.g.
        // stored "abc" with providers [default, p1] gives "default". Because the lists are never
        // empty, the "" branch is not reached.
        AppConfigData(
            providers = providers,
            activeProviderId = (prefs[Keys.activeProviderId] ?: "").let { id -> if (providers.any { it.id == id }) id else providers.firstOrNull()?.id ?: "" },
            drawingProviders = drawingProviders,
            activeDrawingProviderId = (prefs[Keys.activeDrawingProviderId] ?: "").let { id -> if (drawingProviders.any { it.id == id }) id else drawingProviders.firstOrNull()?.id ?: "" },
            vibrationEnabled = prefs[Keys.vibrationEnabled].toBooleanValue(false),
            isImmersiveMode = prefs[Keys.isImmersiveMode].toBooleanValue(false),
            themeMode = prefs[Keys.themeMode] ?: "system",
            colorStyle = prefs[Keys.colorStyle] ?: "dynamic",
            bottomNavStyle = prefs[Keys.bottomNavStyle] ?: "floating",
            bottomLabelStyle = prefs[Keys.bottomLabelStyle] ?: "selected",
            navigationEffectStyle = prefs[Keys.navigationEffectStyle] ?: "aura",
            bottomNavBlurEnabled = prefs[Keys.bottomNavBlurEnabled].toBooleanValue(false),
            bottomNavBlurRadius = prefs[Keys.bottomNavBlurRadius].toFloatValue(0f),
            inputBlurEnabled = prefs[Keys.inputBlurEnabled].toBooleanValue(false),
            inputBlurRadius = prefs[Keys.inputBlurRadius].toFloatValue(0f),
            liquidGlassIntensity = prefs[Keys.liquidGlassIntensity].toFloatValue(0.6f),
            liquidGlassTintAlpha = prefs[Keys.liquidGlassTintAlpha].toFloatValue(0.25f),
            liquidGlassEdgeAlpha = prefs[Keys.liquidGlassEdgeAlpha].toFloatValue(0.35f),
            liquidGlassSpecularAlpha = prefs[Keys.liquidGlassSpecularAlpha].toFloatValue(0.18f),
            liquidGlassNoiseAlpha = prefs[Keys.liquidGlassNoiseAlpha].toFloatValue(0.08f),
            languageCode = prefs[Keys.languageCode] ?: "zh",
            workModeEnabled = prefs[Keys.workModeEnabled].toBooleanValue(false),
            projectFolderUri = prefs[Keys.projectFolderUri] ?: "",
            projectFolderPath = prefs[Keys.projectFolderPath] ?: "",
            deepThinkingEnabled = prefs[Keys.deepThinkingEnabled].toBooleanValue(false),
            thinkingLevel = prefs[Keys.thinkingLevel].toIntValue(0),
            webSearchEnabled = prefs[Keys.webSearchEnabled].toBooleanValue(false),
            webSearchProvider = prefs[Keys.webSearchProvider] ?: "auto",
            materialSwitchOutlineCheckedTrack = prefs[Keys.materialSwitchOutlineCheckedTrack].toBooleanValue(false),
            materialSwitchScale = prefs[Keys.materialSwitchScale].toFloatValue(1f),
            materialSwitchCheckedTrackAlpha = prefs[Keys.materialSwitchCheckedTrackAlpha].toFloatValue(1f),
            materialSwitchCheckedDecorationAlpha = prefs[Keys.materialSwitchCheckedDecorationAlpha].toFloatValue(1f),
            materialSwitchThumbAlpha = prefs[Keys.materialSwitchThumbAlpha].toFloatValue(1f),
            materialSwitchUncheckedTrackAlpha = prefs[Keys.materialSwitchUncheckedTrackAlpha].toFloatValue(1f),
            hideAgentHint = prefs[Keys.hideAgentHint].toBooleanValue(false),
            danmakuEnabled = prefs[Keys.danmakuEnabled].toBooleanValue(false),
            danmakuShowSystem = prefs[Keys.danmakuShowSystem].toBooleanValue(false),
            danmakuTextSize = prefs[Keys.danmakuTextSize].toFloatValue(15f).coerceIn(12f, 28f),
            danmakuMaxLength = prefs[Keys.danmakuMaxLength].toIntValue(48).coerceIn(12, 120),
            danmakuAlpha = prefs[Keys.danmakuAlpha].toFloatValue(0.82f).coerceIn(0.24f, 1f),
            danmakuRows = prefs[Keys.danmakuRows].toIntValue(3).coerceIn(1, 6),
            danmakuSpeed = prefs[Keys.danmakuSpeed].toFloatValue(1f).coerceIn(0.5f, 3f)
        )
    }

    // Any change in the store makes this re-decode the full session list from one JSON string.
    val sessionsFlow: Flow<List<SidebarSessionItem>> = context.norleTroDataStore.data.map { prefs ->
        val raw = prefs[Keys.sessionsJson].orEmpty()
        // Blank or undecodable JSON reads as an empty list instead of an error; the unreadable
        // string stays stored until saveSessions overwrites it.
        if (raw.isBlank()) emptyList() else runCatching {
            json.decodeFromString(ListSerializer(SidebarSessionItem.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    // Reads false until markLaunched has run; toBooleanStrictOrNull is case-sensitive, so a stored
    // "True" also reads as false.
    val hasLaunchedBeforeFlow: Flow<Boolean> = context.norleTroDataStore.data.map { prefs ->
        prefs[Keys.hasLaunchedBefore].toBooleanValue(false)
    }

    // All keys are written inside one edit, so readers never see a half-written config. Provider
    // lists are stored as given; normalization happens only on read in configFlow.
    suspend fun saveConfig(config: AppConfigData) {
        context.norleTroDataStore.edit { prefs ->
            prefs[Keys.providersJson] = json.encodeToString(ListSerializer(AiProvider.serializer()), config.providers)
            // Stored without checking that the id exists; configFlow substitutes the first
            // provider when it does not.
            prefs[Keys.activeProviderId] = config.activeProviderId
            prefs[Keys.drawingProvidersJson] = json.encodeToString(ListSerializer(AiProvider.serializer()), config.drawingProviders)
            prefs[Keys.activeDrawingProviderId] = config.activeDrawingProviderId
            prefs[Keys.vibrationEnabled] = config.vibrationEnabled.toString()
            prefs[Keys.isImmersiveMode] = config.isImmersiveMode.toString()
            prefs[Keys.themeMode] = config.themeMode
            prefs[Keys.colorStyle] = config.colorStyle
            prefs[Keys.bottomNavStyle] = config.bottomNavStyle
            prefs[Keys.bottomLabelStyle] = config.bottomLabelStyle
            prefs[Keys.navigationEffectStyle] = config.navigationEffectStyle
            prefs[Keys.bottomNavBlurEnabled] = config.bottomNavBlurEnabled.toString()
            // Floats round-trip through toString and toFloatOrNull, e.g. 12.5f is stored as "12.5"
            // and read back as 12.5f.
            prefs[Keys.bottomNavBlurRadius] = config.bottomNavBlurRadius.toString()
            prefs[Keys.inputBlurEnabled] = config.inputBlurEnabled.toString()
            prefs[Keys.inputBlurRadius] = config.inputBlurRadius.toString()
            prefs[Keys.liquidGlassIntensity] = config.liquidGlassIntensity.toString()
            prefs[Keys.liquidGlassTintAlpha] = config.liquidGlassTintAlpha.toString()
            prefs[Keys.liquidGlassEdgeAlpha] = config.liquidGlassEdgeAlpha.toString()
            prefs[Keys.liquidGlassSpecularAlpha] = config.liquidGlassSpecularAlpha.toString()
            prefs[Keys.liquidGlassNoiseAlpha] = config.liquidGlassNoiseAlpha.toString()
            prefs[Keys.languageCode] = config.languageCode
            prefs[Keys.workModeEnabled] = config.workModeEnabled.toString()
            prefs[Keys.projectFolderUri] = config.projectFolderUri
            prefs[Keys.projectFolderPath] = config.projectFolderPath
            prefs[Keys.deepThinkingEnabled] = config.deepThinkingEnabled.toString()
            // Stored as a decimal integer string so toIntOrNull can read it back; a stored "2.0"
            // would fall back to 0.
            prefs[Keys.thinkingLevel] = config.thinkingLevel.toString()
            prefs[Keys.webSearchEnabled] = config.webSearchEnabled.toString()
            prefs[Keys.webSearchProvider] = config.webSearchProvider
            prefs[Keys.materialSwitchOutlineCheckedTrack] = config.materialSwitchOutlineCheckedTrack.toString()
            prefs[Keys.materialSwitchScale] = config.materialSwitchScale.toString()
            prefs[Keys.materialSwitchCheckedTrackAlpha] = config.materialSwitchCheckedTrackAlpha.toString()
            prefs[Keys.materialSwitchCheckedDecorationAlpha] = config.materialSwitchCheckedDecorationAlpha.toString()
            prefs[Keys.materialSwitchThumbAlpha] = config.materialSwitchThumbAlpha.toString()
            prefs[Keys.materialSwitchUncheckedTrackAlpha] = config.materialSwitchUncheckedTrackAlpha.toString()
            prefs[Keys.hideAgentHint] = config.hideAgentHint.toString()
            prefs[Keys.danmakuEnabled] = config.danmakuEnabled.toString()
            prefs[Keys.danmakuShowSystem] = config.danmakuShowSystem.toString()
            // The danmaku values are clamped before storage too, e.g. a text size of 40f is
            // written as "28.0" and a row count of 0 as "1".
            prefs[Keys.danmakuTextSize] = config.danmakuTextSize.coerceIn(12f, 28f).toString()
            prefs[Keys.danmakuMaxLength] = config.danmakuMaxLength.coerceIn(12, 120).toString()
            prefs[Keys.danmakuAlpha] = config.danmakuAlpha.coerceIn(0.24f, 1f).toString()
            prefs[Keys.danmakuRows] = config.danmakuRows.coerceIn(1, 6).toString()
            prefs[Keys.danmakuSpeed] = config.danmakuSpeed.coerceIn(0.5f, 3f).toString()
        }
    }

    // Replaces the entire stored list; callers must pass the full session list, not only changed
    // items.
    suspend fun saveSessions(sessions: List<SidebarSessionItem>) {
        context.norleTroDataStore.edit { prefs ->
            prefs[Keys.sessionsJson] = json.encodeToString(ListSerializer(SidebarSessionItem.serializer()), sessions)
        }
    }

    // Writes the same value every time, so calling it again has no further effect.
    suspend fun markLaunched() {
        context.norleTroDataStore.edit { prefs ->
            prefs[Keys.hasLaunchedBefore] = "true"
        }
    }

    // Built-in text provider used when nothing usable is stored and prepended when the stored list
    // lacks id "default"; the system prompt is read from string resources on each call, so it
    // follows the context's current configuration.
    private fun defaultProvider(): AiProvider = AiProvider(
        id = "default",
        name = "内置文字模型",
        baseUrl = "https://api.gemai.cc/v1",
        apiKey = "YOUR_API_KEY",
        model = "gpt-5.5",
        systemPrompt = context.getString(R.string.default_system_prompt),
        selectedModel = "gpt-5.5"
    )

    // Built-in drawing provider with id "draw-default"; it passes no system prompt, so
    // AiProvider's own default applies.
    private fun defaultDrawingProvider(): AiProvider = AiProvider(
        id = "draw-default",
        name = "内置绘图模型",
        baseUrl = "https://api.gemai.cc/v1",
        apiKey = "YOUR_API_KEY",
        model = "gpt-image-2",
        selectedModel = "gpt-image-2"
    )

    // Returns fallback for null, blank or undecodable input and also for a decoded empty list, so
    // callers always receive at least the fallback entries.
    private fun decodeProviders(raw: String?, fallback: List<AiProvider>): List<AiProvider> {
        if (raw.isNullOrBlank()) return fallback
        return runCatching { json.decodeFromString(ListSerializer(AiProvider.serializer()), raw) }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: fallback
    }

    // Text-provider normalization: the entry with id "default" has its name, base URL and key
    // overwritten on every read, so edits to those fields never survive; every entry, built-in or
    // not, gets maxTokens normalized. Entries with duplicate ids are kept as they are.
    private fun normalizeProviders(providers: List<AiProvider>): List<AiProvider> {
        val normalized = providers.map { provider ->
            if (provider.id == "default") {
                // selectedModel wins unless blank; e.g. selectedModel "" with model "m1" passes
                // "m1" to normalizeTextModel, and the result becomes both model and selectedModel.
                val model = NorleTroDefaults.normalizeTextModel(provider.selectedModel.ifBlank { provider.model })
                provider.copy(
                    name = "内置文字模型",
                    baseUrl = "https://api.gemai.cc/v1",
                    apiKey = "YOUR_API_KEY",
                    model = model,
                    selectedModel = model,
                    maxTokens = normalizeMaxTokens(provider.maxTokens)
                )
            } else {
                provider.copy(maxTokens = normalizeMaxTokens(provider.maxTokens))
            }
        }
        // An existing built-in keeps its position; if it is missing it goes first, e.g. [p1, p2]
        // becomes [default, p1, p2].
        return if (normalized.any { it.id == "default" }) normalized else listOf(defaultProvider()) + normalized
    }

    // Drawing-provider normalization pins the entry with id "draw-default" in the same way, but
    // unlike the text providers it leaves maxTokens untouched on every entry.
    private fun normalizeDrawingProviders(providers: List<AiProvider>): List<AiProvider> {
        val normalized = providers.map { provider ->
            if (provider.id == "draw-default") {
                // Same fallback as the text built-in: a blank selectedModel uses model, and
                // normalizeDrawingModel's result is written to both fields.
                val model = NorleTroDefaults.normalizeDrawingModel(provider.selectedModel.ifBlank { provider.model })
                provider.copy(
                    name = "内置绘图模型",
                    baseUrl = "https://api.gemai.cc/v1",
                    apiKey = "YOUR_API_KEY",
                    model = model,
                    selectedModel = model
                )
            } else {
                // User-added drawing providers pass through unchanged.
                provider
            }
        }
        // Prepends the built-in drawing provider only when no entry has id "draw-default", so the
        // list seen by configFlow always includes it.
        return if (normalized.any { it.id == "draw-default" }) normalized else listOf(defaultDrawingProvider()) + normalized
    }

    // 32768 或非正值时使用上限 1000000
    private fun normalizeMaxTokens(value: Int): Int {
        // Positive values above the cap are clamped to it and others kept, e.g. 2,000,000 gives
        // 1,000,000 and 4096 stays 4096; the 32768 check comes first, so that value never reaches
        // the clamp.
        return when {
            value == 32768 -> 1_000_000
            value > 0 -> value.coerceIn(1, 1_000_000)
            else -> 1_000_000
        }
    }

    // Only the exact strings "true" and "false" parse; any other text, or a missing key, gives the
    // default.
    private fun String?.toBooleanValue(default: Boolean): Boolean = this?.toBooleanStrictOrNull() ?: default

    // Returns the default for a missing key or text that is not a valid float, e.g. "abc".
    private fun String?.toFloatValue(default: Float): Float = this?.toFloatOrNull() ?: default

    // Accepts only whole decimal integers, e.g. "3" gives 3, while "3.0" or an out-of-range value
    // gives the default.
    private fun String?.toIntValue(default: Int): Int = this?.toIntOrNull() ?: default
}
