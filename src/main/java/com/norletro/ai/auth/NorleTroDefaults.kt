/*
 * Holds the fixed model lists of the built-in providers and maps any stored model name onto one of
 * their entries.
 */
package com.norletro.ai.auth

/**
 * The models that the built-in providers ("default" for text, "draw-default" for drawing) serve.
 */
object NorleTroDefaults {
    val textModels = listOf(BuiltInModelOption("GPT-5.5", "gpt-5.5"))
    val drawingModels = listOf(BuiltInModelOption("GPT Image 2", "gpt-image-2"))

    // A stored model that the built-in provider does not serve falls back to its first model.
    fun normalizeTextModel(model: String): String = normalize(model, textModels)

    fun normalizeDrawingModel(model: String): String = normalize(model, drawingModels)

    private fun normalize(model: String, options: List<BuiltInModelOption>): String {
        // Matching ignores surrounding spaces and case and returns the list's own spelling: "
        // GPT-5.5 " yields gpt-5.5, while an unknown name yields the first entry.
        return options.firstOrNull { it.apiModel.equals(model.trim(), ignoreCase = true) }?.apiModel
            ?: options.first().apiModel
    }
}
