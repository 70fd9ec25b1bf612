/*
 * An immutable pair of a display name and an API model string.
 */
package com.norletro.ai.auth

data class BuiltInModelOption(
    val displayName: String,
    val apiModel: String,
)
