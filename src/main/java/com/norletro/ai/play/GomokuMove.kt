/*
 * Serializable record of one placed stone; order is the 1-based move number that GomokuRules.place
 * assigns.
 */
package com.norletro.ai.play

import kotlinx.serialization.Serializable

@Serializable
data class GomokuMove(
    val row: Int,
    val column: Int,
    val stone: GomokuStone,
    val actor: GomokuActor,
    val order: Int,
    val createdAt: Long = System.currentTimeMillis(),
)
