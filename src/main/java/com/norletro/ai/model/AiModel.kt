package com.norletro.ai.model

/**
 * One entry of a provider's model list: the id sent as "model" and who serves it.
 */
data class AiModel(
    val id: String,
    val ownedBy: String = ""
)
