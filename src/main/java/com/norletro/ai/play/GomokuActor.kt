/*
 * Defines who can act or speak in a Gomoku game: player, AI or system.
 */
package com.norletro.ai.play

import kotlinx.serialization.Serializable

@Serializable
enum class GomokuActor { Player, Ai, System }
