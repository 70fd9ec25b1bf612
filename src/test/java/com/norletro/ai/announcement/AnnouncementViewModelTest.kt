/*
 * Checks that an announcement config fetched over HTTP decides whether the announcement is shown
 * and whether a dismiss hides it. Each test queues one config body on a MockWebServer and builds
 * the view model against it through signIn. It then fires DismissAnnouncementAction on that model
 * and reads uiState.
 */
package com.norletro.ai.announcement

import android.os.Looper
import com.norletro.ai.DismissAnnouncementAction
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnnouncementViewModelTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * Marks the model authenticated only after the response is queued, so whatever request that
     * triggers finds the body waiting.
     */
    private fun signIn(config: String): AnnouncementViewModel {
        server.enqueue(MockResponse().setBody(config))
        val model = AnnouncementViewModel(AnnouncementClient(server.url("/announcement").toString()))
        model.setAuthenticated(true)
        // Up to 500 rounds of draining the main looper and sleeping 10 ms bound the wait to about
        // five seconds. A state that never resolves fails with the last state in the message.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (model.uiState.value.resolved) return model
            Thread.sleep(10)
        }
        throw AssertionError("not resolved: ${model.uiState.value}")
    }

    @Test
    fun enabledAnnouncementIsShownAndANonClosableOneStays() {
        // These are plain lines with full-width colons, and 能否关闭 set to 不能 keeps the announcement
        // visible after a dismiss.
        val model = signIn("是否启用公告：是\n公告内容：欢迎使用\n能否关闭：不能")
        assertTrue(model.uiState.value.visible)
        assertEquals("欢迎使用", model.uiState.value.config?.content)
        DismissAnnouncementAction(model)()
        assertTrue(model.uiState.value.visible)
    }

    @Test
    fun closableAnnouncementIsDismissed() {
        // The same keys wrapped in HTML paragraphs with ASCII colons must parse too, and 能 makes
        // the dismiss hide it.
        val model = signIn("<p>是否启用公告:是</p><p>公告内容:维护通知</p><p>能否关闭:能</p>")
        DismissAnnouncementAction(model)()
        assertFalse(model.uiState.value.visible)
    }
}
