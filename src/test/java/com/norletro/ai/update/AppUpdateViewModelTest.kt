/*
 * Runs AppUpdateViewModel against a MockWebServer that serves the update notice: labelled lines
 * for version, update content, download link and forced flag, given as HTML paragraphs or as plain
 * lines. check queues the notice, points the model at the server, checks against the build's own
 * version, and waits until a check time is recorded. awaitState idles the main looper on each
 * round so posted state updates are applied before the predicate is tested.
 */
package com.norletro.ai.update

import android.os.Looper
import com.norletro.ai.BuildConfig
import com.norletro.ai.DismissUpdateDialogAction
import com.norletro.ai.DownloadLatestAction
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateViewModelTest {
    /**
     * Responses are served in the order queued: the check takes the first, and the APK download
     * takes the second.
     */
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    private fun check(config: String): AppUpdateViewModel {
        server.enqueue(MockResponse().setBody(config))
        val model = AppUpdateViewModel(RuntimeEnvironment.getApplication(), server.url("/app-update").toString())
        model.checkForUpdate(BuildConfig.VERSION_NAME)
        awaitState(model) { it.lastCheckedAt > 0L }
        return model
    }

    private fun awaitState(model: AppUpdateViewModel, done: (AppUpdateUiState) -> Boolean) {
        // Up to 500 rounds of 10 ms, about five seconds, before failing with the last state seen.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(model.uiState.value)) return
            Thread.sleep(10)
        }
        throw AssertionError("state not reached: ${model.uiState.value}")
    }

    @Test
    fun newerVersionIsOfferedAndForcedDialogStays() {
        // The V prefix and the HTML tags are stripped, giving 1.10.0. The full stop after the link
        // is not part of the URL.
        val model = check("<p>软件版本：V1.10.0</p><p>更新内容：修复登录</p><p>下载链接：https://files.example/NorleTro.apk。</p><p>是否强制更新：是</p>")
        val state = model.uiState.value
        assertTrue(state.visible)
        assertEquals("1.10.0", state.info?.remoteVersion)
        assertEquals("修复登录", state.info?.updateContent)
        assertEquals("https://files.example/NorleTro.apk", state.info?.downloadUrl)
        assertTrue(state.info!!.forceUpdate)
        // A forced update ignores dismissal, so the dialog stays visible.
        DismissUpdateDialogAction(model)()
        assertTrue(model.uiState.value.visible)
    }

    @Test
    fun olderVersionIsNotOffered() {
        val state = check("软件版本：1.2.8\n更新内容：旧版\n下载链接：https://files.example/old.apk\n是否强制更新：否").uiState.value
        // An older version is not an error: the message stays empty and no info or dialog is
        // given.
        assertEquals("", state.errorMessage)
        assertNull(state.info)
        assertEquals(false, state.visible)
    }

    @Test
    fun apkDownloadReachesDownloaded() {
        // 70,000 bytes of a repeating pattern, so the compare checks the whole file byte by byte.
        val apk = ByteArray(70_000) { it.toByte() }
        // The link points back at the mock server, whose next queued response is the APK.
        val model = check("软件版本：9.0\n更新内容：新版\n下载链接：${server.url("/NorleTro.apk")}\n是否强制更新：否")
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        DownloadLatestAction(model)()
        awaitState(model) { it.downloadState is AppUpdateDownloadState.Downloaded }
        val file = (model.uiState.value.downloadState as AppUpdateDownloadState.Downloaded).file
        assertTrue(file.readBytes().contentEquals(apk))
    }
}
