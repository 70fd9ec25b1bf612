/*
 * Carries one AI turn's result: an optional stone placement and an optional chat reply, both off
 * by default.
 */
package com.norletro.ai.play

data class GomokuAiDecision(
    val color: GomokuStone = GomokuStone.Empty,
    val shouldMove: Boolean = false,
    val row: Int = -1,
    val column: Int = -1,
    val shouldReply: Boolean = false,
    val message: String = "",
)
