/*
 * Serializable provider record; only id, category, type and name are required, the rest have
 * defaults.
 */
package com.norletro.ai.screen.pages

import kotlinx.serialization.Serializable

@Serializable
private data class ReferenceProvider(
    val id: String,
    val category: String,
    val type: String,
    val name: String,
    val enabled: Boolean = true,
    val endpoint: String = "",
    val token: String = ""
)
