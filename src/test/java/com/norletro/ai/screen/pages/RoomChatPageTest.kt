/*
 * Drives the room chat page under Robolectric against a fake room server: the test owns a loopback
 * ServerSocket, reads the session's JSON lines and writes replies back. It checks that the admin's
 * clear-history action opens a confirmation dialog, reaches the server only after confirmation,
 * and ends with a toast. The session is built with the socket's port, so the server must be bound
 * first. Teardown closes the activity, then the session, then the socket.
 */
package com.norletro.ai.screen.pages

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.norletro.ai.chat.RoomChatSession
import com.norletro.ai.chat.RoomConnectionState
import com.norletro.ai.chat.RoomIdentity
import com.norletro.ai.click
import com.norletro.ai.resumeComposeDispatcher
import com.norletro.ai.stepUntil
import com.norletro.ai.texts
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/** The room page on a room server at a local socket, one JSON object per line. */
@RunWith(RobolectricTestRunner::class)
class RoomChatPageTest {
    /**
     * Port 0 lets the system pick a free port, and the backlog is 1. The socket is bound to
     * loopback only, and the five-second timeout makes accept and the reads fail instead of
     * hanging.
     */
    private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 5000 }
    private val admin = RoomIdentity("client-1", "admin", "Admin", "Admin", true, "管理员")
    private val session = RoomChatSession(RuntimeEnvironment.getApplication(), admin, "127.0.0.1", server.localPort)
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java)

    @After
    fun close() {
        controller.pause().stop().destroy()
        session.exitRoom()
        server.close()
    }

    // The admin's "Clear history" asks first: cancel sends nothing, confirm sends the clear, and the
    // session's clear message shows once it comes.
    @Test
    fun clearHistoryAsksFirstThenClearsAndTellsTheResult() {
        resumeComposeDispatcher()
        ShadowChoreographer.setPaused(true)
        val activity = controller.setup().get()
        activity.setContent { RoomChatPage(onBack = {}, session = session) }
        // Waits until the page has started connecting, so that accept below finds the session's
        // socket.
        assertTrue(stepUntil { session.connectionState != RoomConnectionState.DISCONNECTED })
        val socket = server.accept().apply { soTimeout = 5000 }
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val out = PrintWriter(socket.getOutputStream(), true)
        // The session's first line must be a hello object, which confirms the connection before
        // the UI is checked.
        assertEquals("hello", JSONObject(reader.readLine()).getString("type"))
        assertTrue(stepUntil { "Clear history" in texts() })

        click("Clear history")
        assertTrue(texts().contains("Clear chat history"))
        click("Cancel")
        // Cancel must close the dialog without leaving a clear pending.
        assertFalse(texts().contains("Clear chat history") || session.historyClearPending)
        click("Clear history")
        click("Clear")
        assertTrue(session.historyClearPending)
        // Skips any other lines the session sends until clear_history arrives, and each read waits
        // at most the socket's five seconds.
        assertEquals("clear_history", generateSequence { JSONObject(reader.readLine()).getString("type") }.first { it == "clear_history" })

        // The server's history_cleared reply carries the text the toast must show. Handling it
        // must also drop the pending flag.
        out.println("""{"type":"history_cleared","text":"Admin清除了聊天室历史记录"}""")
        assertTrue(stepUntil { ShadowToast.getTextOfLatestToast() == "Admin清除了聊天室历史记录" })
        assertFalse(session.historyClearPending)
        socket.close()
    }
}
