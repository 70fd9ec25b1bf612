/*
 * Immutable result of Gpt55ActivityClient.fetch, produced by Gpt55ActivityParser.parse.
 */
package com.norletro.ai.activity

data class Gpt55ActivityConfig(
    val enabled: Boolean,
    val content: String,
    val baseUrl: String,
    val apiKey: String,
    val model: String,
)
