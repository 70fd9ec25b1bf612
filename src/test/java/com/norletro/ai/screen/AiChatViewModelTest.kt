package com.norletro.ai.screen

import com.norletro.ai.auth.CardScope
import com.norletro.ai.auth.CloudAuthStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
        vm.deleteAllSessions()
        vm.createSession()
        val first = vm.uiState.value.currentSessionId
        vm.renameSession(first, "Trip")
        vm.createSession()
        val second = vm.uiState.value.currentSessionId
        vm.deleteSession(second)
        assertEquals(first, vm.uiState.value.currentSessionId)

        waitFor { runBlocking { vm.store.sessionsFlow.first() }.map { it.id to it.title } == listOf(first to "Trip") }
        val reopened = readyViewModel()
        assertEquals(listOf(first to "Trip"), reopened.uiState.value.sessions.map { it.id to it.title })
        assertEquals(first, reopened.uiState.value.currentSessionId)
    }

    @Test
    fun ownProviderStreamsTheReplyIntoTheChat() {
        val server = MockWebServer()
        server.enqueue(
            MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
                "data: {\"choices\":[{\"delta\":{\"content\":\"Hello\"}}]}\n\n" +
                    "data: {\"choices\":[{\"delta\":{\"content\":\" world\"}}]}\n\ndata: [DONE]\n\n"
            )
        )
        server.start()
        val vm = readyViewModel()
        vm.onAddProvider()
        val id = vm.uiState.value.activeProviderId
        vm.onUpdateProviderFull(id, "Local", "http://127.0.0.1:${server.port}/v1", "key", "")
        vm.onProviderModelNameChange("local-model")
        vm.onInputChanged("Hi there")
        vm.onSend()
        waitFor { !vm.uiState.value.isSending }

        val messages = vm.uiState.value.messages.takeLast(2)
        assertEquals(listOf("user" to "Hi there", "assistant" to "Hello world"), messages.map { it.role to it.content })
        assertFalse(messages.last().isLoading)
        val request = server.takeRequest()
        assertEquals("/v1/chat/completions", request.path)
        val body = request.body.readUtf8()
        assertTrue(body.contains("\"model\":\"local-model\"") && body.contains("Hi there"))
        server.shutdown()
    }

    @Test
    fun builtInProviderIsRefusedWithoutACard() {
        CloudAuthStore.clearCard(CardScope.TEXT)
        val vm = readyViewModel()
        vm.onSelectProvider("default")
        val before = vm.uiState.value.messages
        vm.onInputChanged("Hi")
        vm.onSend()

        val state = vm.uiState.value
        assertEquals("An activation key is required to use the built-in text model", state.error)
        assertTrue(state.showTextCardAuthorization)
        assertFalse(state.isSending)
        assertEquals(before, state.messages)
    }
}
