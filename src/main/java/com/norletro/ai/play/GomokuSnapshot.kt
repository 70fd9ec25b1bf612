/*
 * Holds one serializable, immutable gomoku game state: a row-major board of integer cell values,
 * the move and chat history, which stone each side plays, the turn and phase, the result, and
 * model identifiers and timestamps.
 */
package com.norletro.ai.play

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each new instance gets a fresh random id and the current time, and updatedAt copies createdAt.
 * The default board of 225 zeros fits only a size of 15; the board must hold at least size*size
 * entries.
 */
@Serializable
data class GomokuSnapshot(
    val id: String = UUID.randomUUID().toString(),
    val size: Int = 15,
    val board: List<Int> = List(225) { 0 },
    val moves: List<GomokuMove> = emptyList(),
    val chat: List<GomokuChatMessage> = emptyList(),
    val playerStone: GomokuStone = GomokuStone.Empty,
    val aiStone: GomokuStone = GomokuStone.Empty,
    val currentTurn: GomokuStone = GomokuStone.Empty,
    val phase: GomokuPhase = GomokuPhase.Drawing,
    val chooser: GomokuActor = GomokuActor.System,
    val winner: GomokuActor? = null,
    val resultText: String = "",
    val providerId: String = "",
    val providerName: String = "",
    val modelId: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val pendingAction: String = "",
    val error: String = ""
) {
    fun stoneAt(row: Int, column: Int): GomokuStone {
        // Any coordinate off the board reads as Empty instead of throwing.
        if (row !in 0 until size || column !in 0 until size) return GomokuStone.Empty
        // Uses a row-major index: row 2, column 3 on a 15-wide board reads entry 33.
        return GomokuStone.fromValue(board[row * size + column])
    }
}
