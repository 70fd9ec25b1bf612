/*
 * Starts AiGameActivity under Robolectric with a saved provider and a saved game, then drives the
 * activity's GomokuViewModel directly. The provider points at a MockWebServer holding one chat
 * completion whose content is a quiet AI answer. A wait loop runs until that request has been
 * served and the model is no longer busy, and only then is the tap made. The activity is torn down
 * at the end on the shared main looper.
 */
package com.norletro.ai.play

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.norletro.ai.data.store.AiChatLocalStore
import com.norletro.ai.data.store.AppConfigData
import com.norletro.ai.forgetViewModelFactory
import com.norletro.ai.resumeComposeDispatcher
import com.norletro.ai.model.AiProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiGameActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    // The game page opens on a restored game, and a board tap (the screen's placePlayer call on the
    // activity's view model) puts the player's stone there and hands the turn to the AI.
    @Test
    fun gameOpensAndABoardTapPlacesThePlayersStone() {
        // This is a local provider made active, so the page's AI requests reach the mock server.
        val provider = AiProvider(id = "local", name = "Local", baseUrl = server.url("/v1").toString(), selectedModel = "gomoku-test")
        runBlocking { AiChatLocalStore(app).saveConfig(AppConfigData(providers = listOf(provider), activeProviderId = "local")) }
        // The saved game is in the playing phase with no moves, the player is black and black is
        // to move, so placing at 7,7 is allowed.
        GomokuStore(app).saveCurrent(
            GomokuSnapshot(playerStone = GomokuStone.Black, aiStone = GomokuStone.White, currentTurn = GomokuStone.Black, phase = GomokuPhase.Playing),
            emptyList()
        )
        // The AI's answer has colour NONE with both the move and the reply disabled, so it changes
        // nothing on the board.
        val quiet = "{\"color\":\"NONE\",\"move\":{\"enabled\":false},\"reply\":{\"enabled\":false,\"message\":\"\"}}"
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("content", quiet)))).toString()))

        forgetViewModelFactory()
        resumeComposeDispatcher()
        // setup takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(AiGameActivity::class.java).setup()
        // Asking the activity's ViewModelProvider returns the same model instance the screen uses.
        val model = ViewModelProvider(controller.get())[GomokuViewModel::class.java]
        // Up to 500 rounds of 10 ms of looper time plus a real sleep. The loop breaks once the
        // server has seen a request and the model is idle.
        for (i in 0 until 500) {
            if (!model.uiState.value.busy && server.requestCount > 0) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        model.placePlayer(7, 7)
        val snapshot = model.uiState.value.snapshot
        assertEquals(GomokuStone.Black, snapshot.stoneAt(7, 7))
        assertEquals(GomokuStone.White, snapshot.currentTurn)
        // Closing the page and running its last frame leaves no frame pending on the main thread's
        // Choreographer, which later Compose tests in this sandbox still share.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
