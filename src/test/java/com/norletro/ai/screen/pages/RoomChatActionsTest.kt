package com.norletro.ai.screen.pages

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import com.norletro.ai.chat.RoomEnvelope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomChatActionsTest {
    private val now = 1_000_000L
    private val a = RoomEnvelope(messageId = "a", clientId = "me", displayName = "Me", text = "hi", timestamp = now - 300_000L)
    private val b = RoomEnvelope(messageId = "b", clientId = "other", displayName = "Bo", contentType = "image", timestamp = now - 300_001L)
    private val c = RoomEnvelope(messageId = "c", clientId = "other", nickname = "Cy", text = "yo")

    @Test
    fun actionsTakeTheSelectionInListOrderAndRecallOnlyInsideTheWindow() {
        assertEquals(listOf(a, c), actionMessages(b, listOf(a, b, c), setOf("c", "a"), multiSelectMode = true))
        assertEquals(listOf(b), actionMessages(b, listOf(a, b, c), setOf("c"), multiSelectMode = false))
        assertEquals(listOf(b), actionMessages(b, listOf(a, b, c), emptySet(), multiSelectMode = true))
        assertTrue(a.canRecallAt(now))
        assertFalse(b.canRecallAt(now))
    }

    @Test
    fun copyingSeveralMessagesGivesOneSenderLineEachWithImagesAsTheLabel() {
        val context = RuntimeEnvironment.getApplication()
        copyRoomMessages(context, listOf(a, b, c), "[image]")
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("Me: hi\nBo: [image]\nCy: yo", clip.getItemAt(0).text)
        copyRoomMessages(context, listOf(a), "[image]")
        assertEquals("hi", (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun popupGoesBelowTheBubbleWhenItFitsElseAbove() {
        val container = Rect(0f, 100f, 1000f, 1100f)
        assertEquals(IntOffset(50, 118), calculateActionPopupOffset(Rect(50f, 150f, 400f, 210f), container, 1f))
        assertEquals(IntOffset(832, 628), calculateActionPopupOffset(Rect(900f, 1000f, 1000f, 1060f), container, 1f))
    }
}
