/*
 * Exercises `AiChatViewModel` under Robolectric. It covers session and settings persistence,
 * streaming replies from a `MockWebServer` provider, attachments, edit and regenerate, stop, model
 * listing, the work-mode tool loop, the built-in provider's card check and the activity pop-up.
 * The view model loads its state asynchronously, so every test waits for `isReady` before acting
 * and uses `waitFor` for later changes. Persistence is checked by building a second view model on
 * the same application and reading its state.
 */
package com.norletro.ai.screen

import com.norletro.ai.activity.Gpt55ActivityClient
import com.norletro.ai.auth.CardScope
import com.norletro.ai.auth.CloudAuthStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AiChatViewModelTest {
    /**
     * Loops until the condition holds or 10 seconds pass. Each pass idles the main looper and
     * sleeps 20 ms, so main-thread work and background work both advance. On timeout, `check`
     * throws `IllegalStateException` with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun readyViewModel() = AiChatViewModel(RuntimeEnvironment.getApplication()).also { vm -> waitFor { vm.uiState.value.isReady } }

    @Test
    fun sessionsAreCreatedRenamedDeletedAndKeptForANewViewModel() {
        val vm = readyViewModel()
        // Clears any stored sessions so that the exact list expected below does not depend on what
        // the store already holds.
        vm.deleteAllSessions()
        vm.createSession()
        val first = vm.uiState.value.currentSessionId
        vm.renameSession(first, "Trip")
        vm.createSession()
        val second = vm.uiState.value.currentSessionId
        // Deleting the current session moves the selection back to the one that remains.
        vm.deleteSession(second)
        assertEquals(first, vm.uiState.value.currentSessionId)

        // Saving trails the in-memory state, so the test waits until the store itself holds the
        // renamed session before a new view model reads it.
        waitFor { runBlocking { vm.store.sessionsFlow.first() }.map { it.id to it.title } == listOf(first to "Trip") }
        val reopened = readyViewModel()
        assertEquals(listOf(first to "Trip"), reopened.uiState.value.sessions.map { it.id to it.title })
        assertEquals(first, reopened.uiState.value.currentSessionId)
    }

    @Test
    fun settingsAreSavedForANewViewModel() {
        val vm = readyViewModel()
        vm.onThemeModeChange("dark")
        vm.onDanmakuRowsChange(5)
        vm.onLiquidGlassNoiseAlphaChange(0.5f)
        // Only the last setting is awaited; the test relies on the two earlier changes being saved
        // by then.
        waitFor { runBlocking { vm.store.configFlow.first() }.liquidGlassNoiseAlpha == 0.5f }

        val state = readyViewModel().uiState.value
        assertEquals(Triple("dark", 5, 0.5f), Triple(state.themeMode, state.danmakuRows, state.liquidGlassNoiseAlpha))
    }

    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    /**
     * Builds a server-sent-events body: one data line per chunk holding a JSON-quoted content
     * delta, then a `[DONE]` line. For example, `sse("Hello", " world")` should be joined by the
     * client into "Hello world".
     */
    private fun sse(vararg chunks: String) = MockResponse().setHeader("Content-Type", "text/event-stream")
        .setBody(chunks.joinToString("") { "data: {\"choices\":[{\"delta\":{\"content\":${JSONObject.quote(it)}}}]}\n\n" } + "data: [DONE]\n\n")

    // A view model whose active provider is an own provider on the local server.
    private fun ownProviderViewModel() = readyViewModel().apply {
        onAddProvider()
        // Points the newly added provider, read back as the active one, at this server's /v1 with
        // a key. Reading `server.port` starts the mock server.
        onUpdateProviderFull(uiState.value.activeProviderId, "Local", "http://127.0.0.1:${server.port}/v1", "key", "")
        onProviderModelNameChange("local-model")
        // A fresh session keeps each test's chat apart from stored messages.
        createSession()
    }

    private fun AiChatViewModel.send(text: String) {
        onInputChanged(text)
        onSend()
        // Returns only after sending has finished, so callers see the complete reply.
        waitFor { !uiState.value.isSending }
    }

    private fun AiChatViewModel.chat() = uiState.value.messages.map { it.role to it.content }

    @Test
    fun ownProviderStreamsTheReplyIntoTheChat() {
        server.enqueue(sse("Hello", " world"))
        val vm = ownProviderViewModel()
        vm.send("Hi there")

        assertEquals(listOf("user" to "Hi there", "assistant" to "Hello world"), vm.chat())
        // The assistant message must stop loading once the stream ends.
        assertFalse(vm.uiState.value.messages.last().isLoading)
        val request = server.takeRequest()
        // The request path is the base URL plus /chat/completions, and the body carries the chosen
        // model name and the user's text.
        assertEquals("/v1/chat/completions", request.path)
        val body = request.body.readUtf8()
        assertTrue(body.contains("\"model\":\"local-model\"") && body.contains("Hi there"))
    }

    @Test
    fun attachmentsGoWithTheMessageAndCanBeRemoved() {
        server.enqueue(sse("Seen"))
        val vm = ownProviderViewModel()
        vm.addAttachment("content://docs/notes.txt", "file")
        vm.addAttachment("content://media/photo.png", "image")
        vm.removeAttachment("content://docs/notes.txt")
        // The text is empty, but the send still goes out because an image is pending.
        vm.send("")

        // The attachment's name is the last segment of its content URI, and only the one left
        // after removal is sent.
        assertEquals(listOf("photo.png"), vm.uiState.value.messages.first().attachments.map { it.name })
        assertTrue(vm.uiState.value.pendingAttachments.isEmpty())
        val body = server.takeRequest().body.readUtf8()
        assertTrue(body.contains("photo.png") && !body.contains("notes.txt"))
    }

    @Test
    fun editingASentMessageAndRegeneratingReplaceTheTail() {
        server.enqueue(sse("one"))
        server.enqueue(sse("two"))
        server.enqueue(sse("three"))
        val vm = ownProviderViewModel()
        vm.send("first")
        // Editing the first user message and sending again replaces that message and its reply, so
        // only the second pair remains.
        vm.onEditMessage(vm.uiState.value.messages.first().id)
        vm.send("second")
        assertEquals(listOf("user" to "second", "assistant" to "two"), vm.chat())

        vm.regenerateMessage(vm.uiState.value.messages.last().id)
        waitFor { !vm.uiState.value.isSending }
        assertEquals(listOf("user" to "second", "assistant" to "three"), vm.chat())
        // Skips the first two requests. The regenerate request must not contain the replaced text
        // "first".
        server.takeRequest(); server.takeRequest()
        assertFalse(server.takeRequest().body.readUtf8().contains("first"))
    }

    @Test
    fun stopEndsTheReplyAndLateTextIsIgnored() {
        // The reply body is held back one second, so `stopGeneration` runs before any text
        // arrives.
        server.enqueue(sse("late").setBodyDelay(1, TimeUnit.SECONDS))
        val vm = ownProviderViewModel()
        vm.onInputChanged("Hi")
        vm.onSend()
        vm.stopGeneration()
        // Stopping clears the sending flag at once, without waiting for the stream.
        assertFalse(vm.uiState.value.isSending)
        Thread.sleep(1500)
        ShadowLooper.idleMainLooper()
        // Once the delayed body would have arrived, the assistant message is still empty and no
        // longer loading.
        assertEquals(listOf("user" to "Hi", "assistant" to ""), vm.chat())
        assertFalse(vm.uiState.value.messages.last().isLoading)
    }

    @Test
    fun modelListIsLoadedFromTheProvider() {
        // The models arrive as b then a; the view model is expected to list them sorted by id.
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"b-model"},{"id":"a-model","owned_by":"me"}]}"""))
        val vm = ownProviderViewModel()
        vm.onLoadModels()
        waitFor { !vm.uiState.value.isLoadingModels }
        assertEquals(listOf("a-model", "b-model"), vm.uiState.value.models.map { it.id })
        assertEquals("/v1/models", server.takeRequest().path)
    }

    @Test
    fun workModeRunsTheToolTheModelAsksForAndContinues() {
        // The first reply ends with an `agent_tool` tag that names `list_agent_tools`. The view
        // model should run that tool, add a tool message, and send a follow-up request, which the
        // second reply answers.
        server.enqueue(sse("Looking.", "<agent_tool>{\"name\":\"list_agent_tools\",\"arguments\":{}}</agent_tool>"))
        server.enqueue(sse("Done."))
        val vm = ownProviderViewModel()
        // Work mode is a stored setting, so it is switched on only when it is off.
        if (!vm.uiState.value.workModeEnabled) vm.onWorkModeToggle()
        vm.send("Which tools?")

        val messages = vm.uiState.value.messages
        assertEquals(listOf("user", "assistant", "tool", "assistant"), messages.map { it.role })
        assertEquals(listOf("Looking.", "Done."), listOf(messages[1].content, messages[3].content))
        // The tool message records the tool's name and whether it succeeded.
        assertEquals("list_agent_tools" to true, messages[2].toolName to messages[2].toolSuccess)
        server.takeRequest()
        // The follow-up request carries the tool result, tagged with the tool's name.
        assertTrue(server.takeRequest().body.readUtf8().contains("[list_agent_tools]"))
        vm.onWorkModeToggle()
    }

    // The refusal is told in the stored language (zh, while the host's locale is en) and follows a
    // language change.
    @Test
    fun builtInProviderIsRefusedWithoutACard() {
        // Clears the text card, so the built-in model has no key to use.
        CloudAuthStore.clearCard(CardScope.TEXT)
        val vm = readyViewModel()
        vm.onLanguageChange("zh")
        // "default" is the id selected for the built-in provider.
        vm.onSelectProvider("default")
        val before = vm.uiState.value.messages
        vm.onInputChanged("Hi")
        vm.onSend()

        val state = vm.uiState.value
        assertEquals("使用内置文字模型需要先验证卡密", state.error)
        assertTrue(state.showTextCardAuthorization)
        assertFalse(state.isSending)
        // The refusal happens before anything is added to the chat.
        assertEquals(before, state.messages)
        vm.onLanguageChange("en")
        // Sending again after switching to en must give the same refusal in English.
        vm.onSend()
        assertEquals("An activation key is required to use the built-in text model", vm.uiState.value.error)
        // Switches back to zh, the stored language the comment above describes.
        vm.onLanguageChange("zh")
    }

    // The activity pop-up shows the content with the interface lines under it, as the config names them.
    @Test
    fun activityPopUpShowsTheInterfaceUnderTheContent() {
        // The config is plain label-and-value lines. The expected dialog text drops the enable
        // line and the content label, keeping the content first with the interface lines below it.
        server.enqueue(MockResponse().setBody("是否启用：是\n弹窗内容：活动开启，请用下方接口\n接口地址：https://api.example/v1\n密钥：sk-1\n模型：gpt-5.5"))
        val vm = readyViewModel()
        // Replaces the activity client with one aimed at this server; entering the settings page
        // then triggers the fetch.
        vm.gpt55ActivityClient = Gpt55ActivityClient(server.url("/activity").toString())
        vm.onSettingsPageEntered()
        waitFor { vm.uiState.value.gpt55ActivityDialogVisible }
        assertEquals(
            "活动开启，请用下方接口\n接口地址：https://api.example/v1\n密钥：sk-1\n模型：gpt-5.5",
            vm.uiState.value.gpt55ActivityDialogContent
        )
    }
}
