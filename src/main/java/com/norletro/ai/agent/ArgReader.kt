/*
 * Turns loosely shaped JSON arguments into typed values and ProjectFilePatch lists, accepting
 * strings where numbers or booleans are expected and several alias keys for the same field. Keyed
 * readers all go through obj, so missing or mistyped input falls back to a default instead of
 * throwing. Nested objects and arrays become JSON text through stringContent. files() tries
 * wrapper keys first, then direct path and content keys, and finally the raw root.
 */
package com.norletro.ai.agent

import com.norletro.ai.files.ProjectFilePatch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

internal class ArgReader(private val root: JsonElement, private val json: Json) {
    /**
     * A root that is an array or primitive becomes an empty object, so every keyed lookup returns
     * its default; only files() still inspects the raw root.
     */
    private val obj: JsonObject = root as? JsonObject ?: JsonObject(emptyMap())

    fun string(key: String, default: String = ""): String {
        return obj[key]?.let { stringContent(it) } ?: default
    }

    fun int(key: String, default: Int): Int {
        val element = obj[key] ?: return default
        // A number or a numeric string both work: 12 and "12" give 12, while 1.5 or "abc" give the
        // default.
        return element.jsonPrimitiveOrNull()?.intOrNull
            ?: stringContent(element)?.toIntOrNull()
            ?: default
    }

    fun bool(key: String, default: Boolean): Boolean {
        val element = obj[key] ?: return default
        // A JSON boolean or a "true"/"false" string is accepted; any other value falls back to the
        // default.
        return element.jsonPrimitiveOrNull()?.booleanOrNull
            ?: stringContent(element)?.toBooleanStrictOrNull()
            ?: default
    }

    fun stringList(key: String): List<String> {
        val element = obj[key] ?: return emptyList()
        return stringListContent(element)
    }

    fun stringMap(key: String): Map<String, String> {
        val element = obj[key] ?: return emptyMap()
        val values = element.jsonObjectOrNull() ?: return emptyMap()
        // stringContent returns null only for JSON null, so the fallback stores that value as the
        // text null.
        return values.mapValues { (_, value) ->
            stringContent(value) ?: json.encodeToString(JsonElement.serializer(), value)
        }
    }

    fun inlineParams(): Map<String, String> {
        // Every other top-level key becomes a parameter; null or blank values are dropped and
        // nested values become JSON text.
        val ignoredKeys = setOf("id", "name", "params", "arguments")
        return obj
            .filterKeys { it !in ignoredKeys }
            .mapValues { (_, value) -> stringContent(value).orEmpty() }
            .filterValues { it.isNotBlank() }
    }

    fun pathList(): List<String> {
        return buildList {
            // All alias keys are merged rather than stopping at the first, so
            // {"path":"a.kt","name":"a.kt"} yields one entry after distinct().
            listOf("paths", "path", "file_path", "filepath", "file", "filename", "name")
                .forEach { key -> addAll(obj[key]?.let { stringListContent(it) }.orEmpty()) }
        }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    fun files(): List<ProjectFilePatch> {
        val topLevel = listOf("files", "patches", "items", "arguments", "payload")
            .flatMap { key -> patchesFromElement(obj[key]) }
        // Wrapper keys win: if any of them yields a patch, direct path keys on the root are
        // ignored.
        if (topLevel.isNotEmpty()) return topLevel

        val direct = firstString("path", "file_path", "filepath", "file", "filename", "name")
        val content = firstString("content", "text", "code", "body", "source", "data")
        // A path with no content key still yields a patch, with empty content.
        if (direct.isNotBlank()) {
            return listOf(ProjectFilePatch(path = direct, content = content))
        }

        // Covers map-shaped roots and top-level arrays; a root that is neither gives an empty
        // list.
        return patchesFromElement(root)
    }

    private fun firstString(vararg keys: String): String {
        return keys.firstNotNullOfOrNull { key -> obj[key]?.let { stringContent(it) }?.takeIf { it.isNotBlank() } }.orEmpty()
    }

    private fun patchesFromElement(element: JsonElement?): List<ProjectFilePatch> {
        return when (element) {
            is JsonArray -> element.flatMap { patchesFromElement(it) }
            is JsonObject -> {
                val nested = listOf("files", "patches", "items", "arguments", "payload")
                    .flatMap { key -> patchesFromElement(element[key]) }
                // Recursion unwraps nesting at any depth, e.g. {"payload":{"files":[...]}}.
                if (nested.isNotEmpty()) return nested

                val path = listOf("path", "file_path", "filepath", "file", "filename", "name")
                    .firstNotNullOfOrNull { key -> element[key]?.let { stringContent(it) }?.takeIf { it.isNotBlank() } }
                    .orEmpty()
                // Unlike path, a blank content is accepted: the first content key that is present
                // wins even if it is empty.
                val content = listOf("content", "text", "code", "body", "source", "data")
                    .firstNotNullOfOrNull { key -> element[key]?.let { stringContent(it) } }
                    .orEmpty()
                if (path.isNotBlank()) {
                    listOf(ProjectFilePatch(path = path, content = content))
                } else {
                    // Map-shaped call: {"app/src/main/java/A.kt": "..."}.
                    element.mapNotNull { (key, value) ->
                        val trimmed = key.trim()
                        // Requiring a slash or dot skips plain field names such as content, so
                        // {"content":"x"} produces no patch.
                        if (trimmed.isNotBlank() && (trimmed.contains('/') || trimmed.contains('.'))) {
                            ProjectFilePatch(path = trimmed, content = stringContent(value).orEmpty())
                        } else {
                            null
                        }
                    }
                }
            }
            else -> emptyList()
        }
    }

    private fun stringListContent(element: JsonElement): List<String> {
        return when (element) {
            is JsonArray -> element.flatMap { stringListContent(it) }
            is JsonPrimitive -> element.contentOrNull.orEmpty().split(',', '\n').map { it.trim() }.filter { it.isNotBlank() }
            else -> stringContent(element)?.takeIf { it.isNotBlank() }?.let { listOf(it) }.orEmpty()
        }
    }

    /**
     * Returns null only for JSON null; objects and arrays are encoded to text with the shared Json
     * instance.
     */
    private fun stringContent(element: JsonElement): String? {
        return when (element) {
            is JsonPrimitive -> element.contentOrNull
            is JsonObject, is JsonArray -> json.encodeToString(JsonElement.serializer(), element)
            else -> null
        }
    }
}
