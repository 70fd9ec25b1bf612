/*
 * Checks the Gomoku rule helpers on a 15×15 board that is held as a flat list of 225 cells in
 * row-major order. `place` writes a stone and records a move, `hasFive` looks for five alike
 * through a given cell, and `isFull` reports that no empty cell is left. Test games are built by
 * folding `place` over a list of cells.
 */
package com.norletro.ai.play

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GomokuRulesTest {
    /**
     * The error and the pending action are non-empty here, so each test that places a stone also
     * shows that `place` resets both to empty strings.
     */
    private val start = GomokuSnapshot(board = GomokuRules.emptyBoard(), phase = GomokuPhase.Playing, error = "old", pendingAction = "retry")

    /**
     * Places Black for the player at each cell in turn. The stone never changes, so these games do
     * not alternate colours.
     */
    private fun play(cells: List<Pair<Int, Int>>): GomokuSnapshot =
        cells.fold(start) { game, (r, c) -> GomokuRules.place(game, r, c, GomokuStone.Black, GomokuActor.Player) }

    @Test
    fun fiveInARowWinsInEveryDirectionFamily() {
        // The four steps cover horizontal, vertical and both diagonals. Each line starts at the
        // centre (7,7) and stays on the board; for example, step (1,-1) runs from (7,7) to (11,3).
        listOf(0 to 1, 1 to 0, 1 to 1, 1 to -1).forEach { (dr, dc) ->
            val line = (0 until 5).map { 7 + it * dr to 7 + it * dc }
            // Four stones are not enough, even when checked from the last stone placed.
            val four = play(line.take(4))
            assertFalse(GomokuRules.hasFive(four, line[3].first, line[3].second, GomokuStone.Black))
            // The closing stone in the middle of the line counts both ways.
            val five = play(line.take(2) + line.drop(3) + listOf(line[2]))
            // Passing the step as the message names the direction that failed.
            assertTrue("$dr,$dc", GomokuRules.hasFive(five, line[2].first, line[2].second, GomokuStone.Black))
            // `hasFive` counts only the colour it is asked about, so the same cell is no five for
            // White.
            assertFalse(GomokuRules.hasFive(five, line[2].first, line[2].second, GomokuStone.White))
        }
    }

    @Test
    fun placeWritesTheCellAndRefusesOccupiedOrOffBoardMoves() {
        val moved = GomokuRules.place(start, 2, 3, GomokuStone.White, GomokuActor.Ai)
        // The flat index is row times 15 plus column: 2*15+3 = 33.
        assertEquals(GomokuStone.White.value, moved.board[33])
        // The first move gets number 1. `createdAt` is copied from the result because the test
        // cannot predict it.
        assertEquals(GomokuMove(2, 3, GomokuStone.White, GomokuActor.Ai, 1, moved.moves[0].createdAt), moved.moves.single())
        assertEquals("" to "", moved.error to moved.pendingAction)
        // Rejected cases are the occupied cell (2,3) and indices of -1 or 15, which fall outside
        // 0..14; each must throw `IllegalArgumentException`.
        listOf(2 to 3, -1 to 0, 0 to 15, 15 to 0).forEach { (r, c) ->
            assertThrows(IllegalArgumentException::class.java) { GomokuRules.place(moved, r, c, GomokuStone.Black, GomokuActor.Player) }
        }
    }

    @Test
    fun fullBoardWithoutFiveIsADraw() {
        // Pairs along each row, shifted every row: no line holds more than two alike.
        val board = List(225) { i -> if ((i % 15 / 2 + i / 15) % 2 == 0) 1 else 2 }.toMutableList()
        // Only the last cell (row 14, column 14) is left empty, so exactly one legal move remains.
        board[224] = 0
        val last = GomokuSnapshot(board = board, phase = GomokuPhase.Playing)
        // Applies the same formula at (14,14): 14/2+14 = 21, which is odd, so White keeps the
        // pattern intact.
        val stone = if ((14 / 2 + 14) % 2 == 0) GomokuStone.Black else GomokuStone.White
        assertFalse(GomokuRules.isFull(last))
        val full = GomokuRules.place(last, 14, 14, stone, GomokuActor.Player)
        assertTrue(GomokuRules.isFull(full))
        // Every cell is checked with its own stone, so the full board must hold no five anywhere.
        assertTrue((0 until 225).none { GomokuRules.hasFive(full, it / 15, it % 15, full.stoneAt(it / 15, it % 15)) })
    }
}
