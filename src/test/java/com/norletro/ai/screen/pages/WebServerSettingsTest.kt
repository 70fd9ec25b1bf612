/*
 * Round-trips the web server settings through the app's storage with a Robolectric context. A
 * fresh store loads the default config. Saving both updates the given Compose state and persists
 * the config, so it loads back equal.
 */
package com.norletro.ai.screen.pages

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebServerSettingsTest {
    @Test
    fun savedSettingsLoadBackAndGiveTheLocalAddress() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(ReferenceWebServerConfig(), loadWebServerSettings(context))
        val config = mutableStateOf(ReferenceWebServerConfig())
        val updated = ReferenceWebServerConfig(enabled = true, port = 9123, localhostOnly = true, accessPassword = "pw")
        saveWebServerSettings(context, config, updated)
        assertEquals(updated, config.value)
        assertEquals(updated, loadWebServerSettings(context))
        // For a localhost-only config on port 9123, the address uses localhost and that port.
        assertEquals("http://localhost:9123", webServerUrl(updated))
    }
}
