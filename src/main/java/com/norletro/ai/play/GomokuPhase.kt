/*
 * Serializable lifecycle stages of a game; GomokuRules.place accepts moves only during Playing.
 */
package com.norletro.ai.play

import kotlinx.serialization.Serializable

@Serializable
enum class GomokuPhase {
    Drawing,
    ChoosingColor,
    Playing,
    Finished,
    Error,
}
