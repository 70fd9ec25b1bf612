package com.norletro.ai.agent

import kotlin.text.Regex
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Matches {name} placeholders in skill templates.
private val SKILL_PLACEHOLDER = Regex("""\{([A-Za-z0-9_.-]+)}""")

/**
 * Return null for other element kinds instead of throwing like kotlinx's jsonObject accessor.
 */
private fun JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject

private fun JsonElement.jsonArrayOrNull(): JsonArray? = this as? JsonArray

/**
 * JsonNull is a JsonPrimitive, so it returns non-null.
 */
private fun JsonElement.jsonPrimitiveOrNull(): JsonPrimitive? = this as? JsonPrimitive
