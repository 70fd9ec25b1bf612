package com.norletro.ai.screen.pages

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.screen.SidebarSessionItem
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
}
