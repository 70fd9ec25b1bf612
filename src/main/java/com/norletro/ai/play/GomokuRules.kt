/*
 * Stateless move validation and win checks over a GomokuSnapshot whose board is a flat row-major
 * list of stone values. place checks its preconditions and returns a copied snapshot with the
 * stone set and the move appended. hasFive walks outward from a cell with count along four lines,
 * and isFull reports whether no Empty cell remains.
 */
package com.norletro.ai.play

object GomokuRules {
    fun emptyBoard(size: Int = 15): List<Int> =
        MutableList(size * size) { GomokuStone.Empty.value }

    fun place(
        snapshot: GomokuSnapshot,
        row: Int,
        column: Int,
        stone: GomokuStone,
        actor: GomokuActor,
    ): GomokuSnapshot {
        // Each require throws IllegalArgumentException on a wrong phase, out-of-range cell,
        // occupied cell or Empty stone.
        require(snapshot.phase == GomokuPhase.Playing)
        require(row in 0 until snapshot.size)
        require(column in 0 until snapshot.size)
        require(snapshot.stoneAt(row, column) == GomokuStone.Empty)
        require(stone != GomokuStone.Empty)
        // A copy leaves the input unchanged; cell (2,3) on size 15 lands at index 2*15+3 = 33.
        val next = snapshot.board.toMutableList()
        next[row * snapshot.size + column] = stone.value
        val move = GomokuMove(
            row = row,
            column = column,
            stone = stone,
            actor = actor,
            order = snapshot.moves.size + 1,
        )
        // Also stamps the update time and clears the pending action and the error.
        return snapshot.copy(
            board = next,
            moves = snapshot.moves + move,
            updatedAt = System.currentTimeMillis(),
            pendingAction = "",
            error = "",
        )
    }

    fun hasFive(snapshot: GomokuSnapshot, row: Int, column: Int, stone: GomokuStone): Boolean {
        if (stone == GomokuStone.Empty) return false
        // Horizontal, vertical and both diagonals; each is counted in both directions.
        val directions = listOf(
            0 to 1,
            1 to 0,
            1 to 1,
            1 to -1,
        )
        // The cell itself adds 1, so two matching stones on each side total 5; longer runs also
        // count.
        return directions.any { (dr, dc) ->
            val count = 1 +
                count(snapshot, row, column, dr, dc, stone) +
                count(snapshot, row, column, -dr, -dc, stone)
            count >= 5
        }
    }

    fun isFull(snapshot: GomokuSnapshot): Boolean = snapshot.board.none { it == GomokuStone.Empty.value }

    private fun count(
        snapshot: GomokuSnapshot,
        row: Int,
        column: Int,
        dr: Int,
        dc: Int,
        stone: GomokuStone,
    ): Int {
        var count = 0
        var r = row + dr
        var c = column + dc
        // Stops at the board edge or first non-matching cell; the start cell is excluded.
        while (r in 0 until snapshot.size && c in 0 until snapshot.size && snapshot.stoneAt(r, c) == stone) {
            count += 1
            r += dr
            c += dc
        }
        return count
    }
}
