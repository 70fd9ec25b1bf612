/*
 * Verifies that AiChatLocalStore keeps config and sidebar sessions across instances and normalises
 * the config on read. Each test saves through one store and reads back through a new one, taking
 * the first value of configFlow or sessionsFlow. Only what was persisted can therefore pass.
 */
package com.norletro.ai.data.store

import com.norletro.ai.model.AiProvider
import com.norletro.ai.model.ChatMessage
import com.norletro.ai.screen.SidebarSessionItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AiChatLocalStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun configAndSessionsSurviveANewInstance() = runBlocking {
        val custom = AiProvider(id = "custom-1", name = "Mine", baseUrl = "http://127.0.0.1:8080/v1", apiKey = "k", selectedModel = "m")
        val session = SidebarSessionItem("s1", "Trip", 2, 1000L, listOf(ChatMessage(id = "m1", role = "user", content = "hi")))
        AiChatLocalStore(context).apply {
            // The saved providers list holds only the custom one, and danmakuRows and themeMode
            // are non-default values so their round trip is visible.
            saveConfig(AppConfigData(providers = listOf(custom), activeProviderId = "custom-1", themeMode = "dark", danmakuRows = 4))
            saveSessions(listOf(session))
        }

        val reopened = AiChatLocalStore(context)
        val config = reopened.configFlow.first()
        // The built-in default provider is put back ahead of the saved custom one when reading.
        assertEquals(listOf("default", "custom-1"), config.providers.map { it.id })
        // activeProvider resolves the saved activeProviderId against the merged list.
        assertEquals(custom, config.activeProvider)
        assertEquals("dark", config.themeMode)
        assertEquals(4, config.danmakuRows)
        // Sessions, including their message lists, come back equal to what was saved.
        assertEquals(listOf(session), reopened.sessionsFlow.first())
    }

    @Test
    fun builtInProvidersAreRestoredOnRead() = runBlocking {
        // These are edits to the built-in ids default and draw-default, which the read is expected
        // to undo.
        val editedText = AiProvider(id = "default", name = "Renamed", baseUrl = "https://elsewhere/v1", apiKey = "x", selectedModel = "unknown", maxTokens = 32768)
        val editedDrawing = AiProvider(id = "draw-default", name = "Renamed", baseUrl = "https://elsewhere/v1", selectedModel = "")
        AiChatLocalStore(context).saveConfig(AppConfigData(providers = listOf(editedText), drawingProviders = listOf(editedDrawing)))

        val config = AiChatLocalStore(context).configFlow.first()
        // The saved default replaces the built-in entry rather than being added beside it.
        val text = config.providers.single()
        // Name, URL and both model fields revert to built-in values even though unknown was saved.
        assertEquals(listOf("内置文字模型", "https://api.gemai.cc/v1", "gpt-5.5", "gpt-5.5"), listOf(text.name, text.baseUrl, text.selectedModel, text.model))
        // The saved 32768 token limit is also reset to the built-in limit.
        assertEquals(1_000_000, text.maxTokens)
        // A drawing provider is active on read although no active drawing id was saved, and it
        // keeps the draw-default id.
        val drawing = config.activeDrawingProvider!!
        assertEquals(listOf("draw-default", "内置绘图模型", "https://api.gemai.cc/v1", "gpt-image-2"), listOf(drawing.id, drawing.name, drawing.baseUrl, drawing.selectedModel))
    }
}
