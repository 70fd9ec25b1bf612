/*
 * Checks which messages an action applies to and how long a message stays recallable, using two
 * envelopes that both carry timestamp 0.
 */
package com.norletro.ai.screen.pages

import com.norletro.ai.chat.RoomEnvelope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RoomChatActionsTest {
    private val a = RoomEnvelope(messageId = "a", timestamp = 0L)
    private val b = RoomEnvelope(messageId = "b", timestamp = 0L)

    @Test
    fun actionsTakeTheSelectionOnlyInSelectMode() {
        // With select mode on and a non-empty selection, the selected ids pick from the list, so
        // "b" gives [b]; with select mode off or nothing selected, the pressed message a is used.
        assertEquals(listOf(b), actionMessages(a, listOf(a, b), setOf("b"), multiSelectMode = true))
        assertEquals(listOf(a), actionMessages(a, listOf(a, b), setOf("b"), multiSelectMode = false))
        assertEquals(listOf(a), actionMessages(a, listOf(a, b), emptySet(), multiSelectMode = true))
    }

    @Test
    fun recallIsOpenForFiveMinutesAndNeverForNotices() {
        // Timestamp 0 plus 300,000 ms is the last moment recall is allowed, and one millisecond
        // later it is refused.
        assertTrue(a.canRecallAt(300_000L))
        assertFalse(a.canRecallAt(300_001L))
        // A system-type message is never recallable, even 1 ms after it was sent.
        assertFalse(a.copy(type = "system").canRecallAt(1L))
    }
}
