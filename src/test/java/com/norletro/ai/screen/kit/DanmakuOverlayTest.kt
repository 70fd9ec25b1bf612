/*
 * Runs `DanmakuOverlay` in a Robolectric activity, fed by a `RoomChatSession` that connects to a
 * local `ServerSocket` the test controls. The test writes chat JSON lines to the accepted socket
 * and waits until the session has counted that many danmaku events. It then steps frames until the
 * item's text appears, checking that a message still shows after 120 earlier ones.
 */
package com.norletro.ai.screen.kit

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.norletro.ai.chat.RoomChatSession
import com.norletro.ai.chat.RoomIdentity
import com.norletro.ai.resumeComposeDispatcher
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.texts
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class DanmakuOverlayTest {
    /**
     * Port 0 picks a free port, with a backlog of 1, bound to loopback. `accept` gives up after 5
     * seconds if the session never connects.
     */
    private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 5000 }
    /**
     * The session is built with this socket's port, so its connection arrives at `accept` below.
     */
    private val session = RoomChatSession(RuntimeEnvironment.getApplication(), RoomIdentity("me", "", "", "Me", false, ""), "127.0.0.1", server.localPort)

    @After
    fun close() {
        // Leaves the room before closing the socket.
        session.exitRoom()
        server.close()
    }

    @Test
    fun messagesKeepShowingAfterTheEventListIsFull() {
        // Frames run only as the test advances the clock, so the moving items stay on screen.
        resumeComposeDispatcher()
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { DanmakuOverlay(state = AiChatUiState(danmakuEnabled = true), session = session) }
        // Gives the overlay 50 ms of looper time so the session can connect before `accept`
        // blocks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Autoflush sends each `println` at once.
        val out = PrintWriter(server.accept().getOutputStream(), true)
        // Writes messages numbered from `from` to `until` minus 1, each with its own id. It then
        // waits up to 5 seconds of real time for `danmakuEventTotal` to reach `until`, idling the
        // looper 1 ms per pass.
        fun post(from: Int, until: Int) {
            (from until until).forEach { out.println("""{"type":"chat","messageId":"m$it","clientId":"bob","displayName":"Bob","text":"n$it"}""") }
            val end = System.currentTimeMillis() + 5000
            while (session.danmakuEventTotal < until && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
                Thread.sleep(5)
            }
        }
        // Up to one second of frames; an item crosses the screen in nine.
        fun shows(text: String) = (0 until 50).any {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            texts().contains(text)
        }
        post(0, 120)
        // An item's text is the sender's display name, a full-width colon, and the message text.
        assertTrue(shows("Bob：n119"))
        // The 121st message, arriving after the list is full, must still show.
        post(120, 121)
        assertTrue(shows("Bob：n120"))
    }
}
