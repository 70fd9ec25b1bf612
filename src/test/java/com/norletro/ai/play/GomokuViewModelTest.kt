/*
 * Drives `GomokuViewModel` under Robolectric against a `MockWebServer` that answers like a
 * chat-completions endpoint. Each test first saves the provider config and the game snapshot that
 * the view model reads when it is created. It then enqueues replies, builds the view model and
 * polls its state until a condition holds. Afterwards the recorded requests are read back to check
 * the prompts the model was sent.
 */
package com.norletro.ai.play

import android.os.Looper
import java.time.Duration
import com.norletro.ai.data.store.AiChatLocalStore
import com.norletro.ai.data.store.AppConfigData
import com.norletro.ai.model.AiProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GomokuViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * Polls up to 500 times. Each pass gives the main looper 10 ms of clock time and sleeps 10 ms
     * of real time, so both main-thread posts and work on other threads can progress. On timeout,
     * the error names the request count and the current status.
     */
    private fun awaitState(model: GomokuViewModel, check: (GomokuUiState) -> Boolean): GomokuUiState {
        repeat(500) {
            // Advances the main looper's clock too, so the draw's pause runs out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (check(model.uiState.value)) return model.uiState.value
            Thread.sleep(10)
        }
        throw AssertionError("not reached after ${server.requestCount} requests: ${model.uiState.value.status}")
    }

    /**
     * Wraps the given text as the first choice's message content in a chat-completions JSON body.
     */
    private fun reply(content: String) = MockResponse().setHeader("Content-Type", "application/json")
        .setBody(JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("content", content)))).toString())

    /**
     * Takes the next recorded request and parses the content of its one user message as JSON. The
     * user prompt is therefore expected to be a JSON object; `single` fails if there are zero or
     * several user messages.
     */
    private fun prompt(): JSONObject {
        val messages = JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("messages")
        return JSONObject((0 until messages.length()).map { messages.getJSONObject(it) }.single { it.getString("role") == "user" }.getString("content"))
    }

    @Test
    fun badAiReplyIsRetriedWithACorrectionAndAFencedReplyWithThinkingIsPlayed() {
        val provider = AiProvider(id = "local", name = "Local", baseUrl = server.url("/v1").toString(), selectedModel = "gomoku-test")
        runBlocking { AiChatLocalStore(app).saveConfig(AppConfigData(providers = listOf(provider), activeProviderId = "local")) }
        // The AI holds Black and it is Black's turn, so the view model must ask for a move on its
        // own as soon as it starts.
        val game = GomokuSnapshot(board = GomokuRules.emptyBoard(), playerStone = GomokuStone.White, aiStone = GomokuStone.Black, currentTurn = GomokuStone.Black, phase = GomokuPhase.Playing)
        GomokuStore(app).saveCurrent(game, emptyList())
        // The first reply is prose with no JSON. The second hides a decoy row inside a think block
        // and puts the real answer in a fenced JSON block, so the move played must come from the
        // fence: (7,7).
        server.enqueue(reply("I would play the centre."))
        server.enqueue(reply("<think>maybe {\"row\":0}</think>\n```json\n{\"color\":\"BLACK\",\"move\":{\"enabled\":true,\"row\":7,\"column\":7},\"reply\":{\"enabled\":true,\"message\":\"天元\"}}\n```"))

        val state = awaitState(GomokuViewModel(app)) { !it.busy && it.snapshot.moves.isNotEmpty() }
        assertEquals(GomokuStone.Black, state.snapshot.stoneAt(7, 7))
        assertEquals(GomokuStone.White, state.snapshot.currentTurn)
        assertEquals("天元", state.snapshot.chat.last().text)
        val first = prompt()
        // The first prompt has an empty correction and allows a move. The retry's prompt carries a
        // correction about the invalid JSON.
        assertEquals("" to true, first.getString("correction") to first.getBoolean("allowMove"))
        assertTrue(prompt().getString("correction").contains("AI 未返回合法的棋局 JSON"))
    }

    @Test
    fun builtInModelWithoutATextCardStopsTheGameWithAnError() {
        // With a default config and no verified text card, the view model must stop the game at
        // start-up and record "initialize" as the action to repeat.
        runBlocking { AiChatLocalStore(app).saveConfig(AppConfigData()) }
        val state = awaitState(GomokuViewModel(app)) { it.snapshot.phase == GomokuPhase.Error }
        assertEquals("使用内置文字模型需要先验证卡密", state.snapshot.error)
        assertEquals("initialize", state.snapshot.pendingAction)
    }
}
