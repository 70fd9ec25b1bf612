/*
 * Checks that `GomokuStore` persists its archive: `archiveFinished` returns the new history, and a
 * second store on the same application loads that same history back.
 */
package com.norletro.ai.play

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GomokuStoreTest {
    @Test
    fun archiveKeepsTheNewestThirtyGamesWithTheirLastEightyChatLines() {
        val store = GomokuStore(RuntimeEnvironment.getApplication())
        val chat = List(100) { GomokuChatMessage(actor = GomokuActor.Player, text = "m$it") }
        var history = emptyList<GomokuSnapshot>()
        // Archives 32 games, g0 to g31, with rising `updatedAt` values; each carries 100 chat
        // lines.
        repeat(32) { history = store.archiveFinished(GomokuSnapshot(id = "g$it", updatedAt = it.toLong(), chat = chat), history) }
        // Archiving the same game again replaces it.
        history = store.archiveFinished(GomokuSnapshot(id = "g31", updatedAt = 99, chat = chat), history)
        val loaded = GomokuStore(RuntimeEnvironment.getApplication()).load()
        // The newest-first order puts g31 first, since its `updatedAt` is now 99. The thirty-game
        // cap drops g0 and g1.
        assertEquals((31 downTo 2).map { "g$it" }, loaded.history.map { it.id })
        assertEquals(history, loaded.history)
        // The last archived game also comes back as `current`, with its chat cut to the last 80 of
        // 100 lines, m20 to m99.
        assertEquals("m20", loaded.current!!.chat.first().text)
        assertEquals(80, loaded.history.first().chat.size)
    }
}
