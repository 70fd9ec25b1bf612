/*
 * Plays the server side of the room chat protocol by hand to check how RoomChatSession applies
 * each message. The session connects out to a loopback ServerSocket; the test accepts that socket,
 * reads the session's JSON lines and writes replies. It then waits on the session's public fields
 * until each reply has landed. The steps run in one fixed order, hello, history, send with echo,
 * recall, then clear with an error, because each step relies on the messages the previous one
 * left.
 */
package com.norletro.ai.chat

import android.os.Looper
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A room server on a local socket, one JSON object per line, driven step by step by the test. */
@RunWith(RobolectricTestRunner::class)
class RoomChatSessionTest {
    /**
     * Port 0 takes any free port and a backlog of one suits the single client. The 5 s timeout
     * makes accept and reads fail instead of hanging when the session stays silent.
     */
    private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 5000 }
    private val identity = RoomIdentity("client-1", "alice", "Alice", "Alice", true, "管理员")
    /**
     * The identity's client id client-1 and role title 管理员 are what the hello, the sent message
     * and the merged echo are checked against.
     */
    private val session = RoomChatSession(RuntimeEnvironment.getApplication(), identity, "127.0.0.1", server.localPort)

    @After
    fun close() {
        // Exits the room before closing the listening socket, so the session does not outlive the
        // test.
        session.exitRoom()
        server.close()
    }

    /**
     * Polls the condition while draining the main looper between checks, so posted updates can
     * land. It fails after five seconds and names what it was waiting for.
     */
    private fun await(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun helloHistoryChatEchoRecallAndError() {
        // Connecting happens on the session's side; accept then blocks until it arrives or the
        // timeout fires.
        session.ensureConnectedForNotifications()
        val socket = server.accept().apply { soTimeout = 5000 }
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val out = PrintWriter(socket.getOutputStream(), true)
        fun receive() = JSONObject(reader.readLine())

        // The first line the session sends must be a hello carrying its client id.
        val hello = receive()
        assertEquals("hello" to "client-1", hello.getString("type") to hello.getString("clientId"))
        out.println("""{"type":"history_begin","onlineCount":2}""")
        out.println("""{"type":"chat","messageId":"h1","clientId":"client-2","displayName":"Bob","text":"earlier","history":true}""")
        out.println("""{"type":"history_end","onlineCount":2}""")
        // The history message is listed and the online count taken from the history frames.
        // Because it is marked history, no danmaku event is raised for it.
        await("history") { session.messages.map { it.messageId } == listOf("h1") && session.onlineCount == 2 }
        assertEquals(RoomConnectionState.CONNECTED, session.connectionState)
        assertTrue(session.danmakuEvents.isEmpty())

        // Surrounding spaces are trimmed before sending, and the outgoing message gets a messageId
        // made on the client side.
        assertTrue(session.sendText("  hi  "))
        val sent = receive()
        val id = sent.getString("messageId")
        assertEquals(listOf("chat", "hi", "client-1"), listOf(sent.getString("type"), sent.getString("text"), sent.getString("clientId")))
        // The server's echo carries the same messageId and merges into the local bubble.
        out.println(JSONObject(sent.toString()).put("roleTitle", "").put("onlineCount", 3).toString())
        await("echo") { session.onlineCount == 3 }
        assertEquals(listOf("h1", id), session.messages.map { it.messageId })
        // The echo's empty roleTitle does not replace the local one taken from the identity.
        assertEquals("管理员", session.messages[1].roleTitle)
        // Only the sent message counted as a danmaku event; merging its echo added none.
        assertEquals(1, session.danmakuEventTotal)

        // h1 is asked for too, but only the user's own id goes out in targetMessageIds, and h1
        // keeps its text.
        assertTrue(session.recallMessages(listOf(id, "h1")))
        val recall = receive()
        assertEquals("recall" to id, recall.getString("type") to recall.getJSONArray("targetMessageIds").join(",").trim('"'))
        with(session.messages[1]) {
            // A recalled own message becomes a system notice naming the display name instead of
            // being removed, so indexes stay put.
            assertEquals(listOf("recalled", "Alice撤回了一条消息"), listOf(type, text))
            assertTrue(isSystemNotice)
        }
        assertEquals("earlier", session.messages[0].text)

        assertTrue(session.clearHistory())
        assertEquals("clear_history", receive().getString("type"))
        out.println("""{"type":"error","error":"没有清除权限"}""")
        await("error") { session.errorText == "没有清除权限" }
        // An error reply sets errorText and also ends the pending clear.
        assertFalse(session.historyClearPending)
        socket.close()
    }
}
