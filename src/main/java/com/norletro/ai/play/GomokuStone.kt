/*
 * Stone colours with the integer codes stored in boards; opposite swaps Black and White, and
 * fromValue maps unknown codes to Empty.
 */
package com.norletro.ai.play

import kotlinx.serialization.Serializable

@Serializable
enum class GomokuStone(val value: Int) {
    Empty(0),
    Black(1),
    White(2);

    fun opposite(): GomokuStone = when (this) {
        Black -> White
        White -> Black
        Empty -> Empty
    }

    companion object {
        fun fromValue(value: Int): GomokuStone = entries.firstOrNull { it.value == value } ?: Empty
    }
}
