/*
 * Calls `fetchGeneratedImage` twice against a `MockWebServer`: the first response carries base64
 * image data and the second is an HTTP 500 error. Results come back through Compose `MutableState`
 * holders for the bytes, the message and the loading flag. The test reads these after each call
 * returns inside `runTest`.
 */
package com.norletro.ai.screen.pages

import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import com.norletro.ai.model.AiProvider
import kotlinx.coroutines.test.runTest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DrawingGenerationTest {
    // The drawing page's request: the image lands in the bytes, a failure keeps the error prefix,
    // and loading ends either way.
    @Test
    fun generatedImageFillsTheResultAndAFailureKeepsThePrefix() = runTest {
        val context = RuntimeEnvironment.getApplication()
        val server = MockWebServer()
        // Three bytes are enough, since the check is only that the decoded data equals the encoded
        // input.
        val png = byteArrayOf(1, 2, 3)
        // `NO_WRAP` keeps the base64 text on one line inside the JSON string.
        server.enqueue(MockResponse().setBody("""{"data":[{"b64_json":"${Base64.encodeToString(png, Base64.NO_WRAP)}"}]}"""))
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"error":{"message":"boom"}}"""))
        server.start()
        val provider = AiProvider(id = "mine", baseUrl = server.url("/v1").toString(), apiKey = "k", model = "img")
        val bytes = mutableStateOf<ByteArray?>(null)
        val message = mutableStateOf("")
        val loading = mutableStateOf(true)
        // The fourth argument is the prefix that a failure message must start with.
        fetchGeneratedImage(provider, "a cat", bytes, "绘图失败：", context, message, loading)
        assertArrayEquals(png, bytes.value)
        assertFalse(loading.value)
        // The request path ends with /images/generations under the provider's base URL.
        assertTrue(server.takeRequest().path!!.endsWith("/images/generations"))
        // Sets loading back to true, so the failing call must clear it again.
        loading.value = true
        fetchGeneratedImage(provider, "a cat", bytes, "绘图失败：", context, message, loading)
        // A failed request resets the earlier image bytes to null.
        assertNull(bytes.value)
        assertTrue(message.value.startsWith("绘图失败："))
        assertFalse(loading.value)
        server.shutdown()
    }
}
