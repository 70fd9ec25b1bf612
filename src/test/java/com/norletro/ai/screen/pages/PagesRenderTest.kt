package com.norletro.ai.screen.pages

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import com.norletro.ai.model.ChatAttachment
import com.norletro.ai.model.ChatMessage
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.screen.SidebarSessionItem
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PagesRenderTest {
    // Composes every tab page and the settings sub-pages; a missing string or a crash fails it.
    @Test
    fun pagesCompose() {
        val state = AiChatUiState(sessions = listOf(SidebarSessionItem("s", "S", 2, 0L)), gpt55ActivityDialogVisible = true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Column {
                StatsPage(state, {}, {})
                DrawingPage(state, {}, {})
                OtherPage(state, {}, {})
                SettingsPage(
                    state, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
                    {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, { _, _, _, _, _ -> }, {}, {}, {}, {}, {}, {},
                    { _, _, _, _, _, _, _ -> }, {}, {}, { _, _ -> }, { _, _ -> }, {}, {}, {}
                )
                AdvancedSettingsPage(state, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})
                UserInfoPage({})
            }
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    // Both chat layouts with a user message and attachment, a tool step, a Markdown reply, work
    // mode and a pending attachment; the wide layout needs a wide window.
    @Config(qualifiers = "w1280dp-h800dp")
    @Test
    fun chatLayoutsCompose() {
        val messages = listOf(
            ChatMessage(role = "user", content = "hi", attachments = listOf(ChatAttachment(name = "a.png", type = "image"))),
            ChatMessage(role = "tool", toolName = "read_file", toolDetail = "ok"),
            ChatMessage(role = "assistant", content = "# Title\n- item")
        )
        val state = AiChatUiState(
            sessions = listOf(SidebarSessionItem("s", "S", 3, 0L)), currentSessionId = "s", messages = messages,
            workModeEnabled = true, pendingAttachments = listOf(ChatAttachment(name = "b.txt"))
        )
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            WideChatLayout(
                sidebarState = state.sidebarState(), paneState = state.chatPaneState(), onInputChange = {}, onSend = {},
                onCreateSession = {}, onSelectSession = {}, onDeleteSession = {}, onDeleteAllSessions = {}, onOpenStats = {}, onSelectModel = {}
            )
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            CompactChatLayout(
                sidebarState = state.sidebarState(), paneState = state.chatPaneState(), onInputChange = {}, onSend = {},
                onCreateSession = {}, onSelectSession = {}, onDeleteSession = {}, onDeleteAllSessions = {}, onOpenStats = {}
            )
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }
}
