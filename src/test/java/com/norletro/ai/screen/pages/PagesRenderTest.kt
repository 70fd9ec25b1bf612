/*
 * Smoke-tests that the app's pages compose under Robolectric and checks two layout details.
 * `pagesCompose` builds each tab and settings page with no-op callbacks. `chatLayoutsCompose`
 * renders the wide and compact chat layouts from one state through its `sidebarState` and
 * `chatPaneState` projections. The MCP test scrolls the advanced settings list with semantics
 * actions before clicking its buttons. Composition runs only as the main looper is idled or
 * stepped, so each test does that before reading the screen.
 */
package com.norletro.ai.screen.pages

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.norletro.ai.click
import com.norletro.ai.mcp.McpRuntime
import com.norletro.ai.mcp.McpServerConfig
import com.norletro.ai.model.ChatAttachment
import com.norletro.ai.model.ChatMessage
import com.norletro.ai.nodes
import com.norletro.ai.resumeComposeDispatcher
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.screen.SidebarSessionItem
import com.norletro.ai.stepUntil
import com.norletro.ai.texts
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PagesRenderTest {
    // Composes every tab page and the settings sub-pages; a missing string or a crash fails it.
    @Test
    fun pagesCompose() {
        // One session and the activity dialog flag are set so that those parts render too.
        val state = AiChatUiState(sessions = listOf(SidebarSessionItem("s", "S", 2, 0L)), gpt55ActivityDialogVisible = true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Column {
                StatsPage(state, {}, {})
                DrawingPage(state, {}, {})
                OtherPage(state, {}, {})
                // Callbacks are passed by position. The lambdas with five, seven and two
                // parameters fill the slots whose callbacks take that many arguments.
                SettingsPage(
                    state, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
                    {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, { _, _, _, _, _ -> }, {}, {}, {}, {}, {}, {},
                    { _, _, _, _, _, _, _ -> }, {}, {}, { _, _ -> }, { _, _ -> }, {}, {}, {}
                )
                AdvancedSettingsPage(state, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})
                UserInfoPage({})
            }
        }
        // One second of idle looper time runs the composition, and any exception thrown there
        // fails the test.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    // Both chat layouts with a user message and attachment, a tool step, a Markdown reply, work
    // mode and a pending attachment; the wide layout needs a wide window.
    @Config(qualifiers = "w1280dp-h800dp")
    @Test
    fun chatLayoutsCompose() {
        // A user message with an image attachment, a tool step, and a reply with a heading and a
        // list, so each kind of message row is drawn.
        val messages = listOf(
            ChatMessage(role = "user", content = "hi", attachments = listOf(ChatAttachment(name = "a.png", type = "image"))),
            ChatMessage(role = "tool", toolName = "read_file", toolDetail = "ok"),
            ChatMessage(role = "assistant", content = "# Title\n- item")
        )
        // One session that is also the current one, so the pane shows these messages; work mode is
        // on and a text file is pending.
        val state = AiChatUiState(
            sessions = listOf(SidebarSessionItem("s", "S", 3, 0L)), currentSessionId = "s", messages = messages,
            workModeEnabled = true, pendingAttachments = listOf(ChatAttachment(name = "b.txt"))
        )
        val wide = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        wide.get().setContent {
            WideChatLayout(
                sidebarState = state.sidebarState(), paneState = state.chatPaneState(), onInputChange = {}, onSend = {},
                onCreateSession = {}, onSelectSession = {}, onDeleteSession = {}, onDeleteAllSessions = {}, onOpenStats = {}, onSelectModel = {}
            )
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The pending attachment shows once, as ChatInputBar's chip.
        assertEquals(1, texts().count { it == "b.txt" })
        // The wide activity is torn down before the compact one is built, and the same single-chip
        // count is expected there.
        wide.pause().stop().destroy()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            CompactChatLayout(
                sidebarState = state.sidebarState(), paneState = state.chatPaneState(), onInputChange = {}, onSend = {},
                onCreateSession = {}, onSelectSession = {}, onDeleteSession = {}, onDeleteAllSessions = {}, onOpenStats = {}
            )
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(1, texts().count { it == "b.txt" })
    }

    // With the MCP server list out of the window, "添加" and "导入" open their dialogs at once.
    @Config(qualifiers = "w411dp-h400dp")
    @Test
    fun mcpButtonsOpenTheirDialogsWithTheListOffScreen() {
        // A disabled server is added so the MCP list has an item under the card.
        val manager = McpRuntime.get(RuntimeEnvironment.getApplication())
        runBlocking { manager.addOrUpdate(McpServerConfig(id = "listed", name = "Listed", endpoint = "http://127.0.0.1:1/mcp", enabled = false)) }
        resumeComposeDispatcher()
        // Frames are paused, so the tests step them with `stepUntil`.
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent {
            AdvancedSettingsPage(AiChatUiState(), {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})
        }
        stepUntil(200) { false }
        // The MCP card is brought to the top, then 220 dp down, so that its buttons show and the
        // list item after it is below the window.
        val list = nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }.config
        // `ScrollToIndex` brings item 5 to the top of the list.
        list[SemanticsActions.ScrollToIndex].action?.invoke(5)
        stepUntil(200) { false }
        // `ScrollBy` takes pixels, so 220 dp is multiplied by the screen density. The negative
        // value scrolls back toward the start, which moves the card down.
        list[SemanticsActions.ScrollBy].action?.invoke(0f, -220 * controller.get().resources.displayMetrics.density)
        stepUntil(200) { false }
        click("添加")
        // The dialog title must appear after the click alone, with no extra stepping.
        assertTrue("添加 MCP 服务" in texts())
        // Cancel closes the add dialog before the import button is tried.
        click("取消")
        click("导入")
        assertTrue("导入 MCP 服务" in texts())
        controller.pause().stop().destroy()
        // Removes the server added at the start of the test.
        runBlocking { manager.delete("listed") }
    }
}
