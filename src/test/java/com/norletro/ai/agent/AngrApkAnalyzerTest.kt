/*
 * Builds a small APK in a temporary folder from hand-made entries and checks what AngrApkAnalyzer
 * reports for it. It also checks that the import is stored in ImportedApkStore. Finally, the
 * agent's apk_network_scan reads the imported APK without being given a path.
 */
package com.norletro.ai.agent

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AngrApkAnalyzerTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    private fun dex(): ByteArray {
        // A 112-byte little-endian header that begins with the dex magic; the rest stays zero.
        val header = ByteBuffer.allocate(112).order(ByteOrder.LITTLE_ENDIAN)
        header.put("dex\n035\u0000".toByteArray())
        // The six values written at these offsets come back, in the same order, as the numbers of
        // the expected DexSummary.
        header.putInt(32, 4096).putInt(56, 120).putInt(64, 30).putInt(80, 12).putInt(88, 45).putInt(96, 7)
        // Two null-separated URLs after the header, one https and one http, feed the domain and
        // endpoint checks.
        return header.array() + "\u0000https://api.example.com/v1/login\u0000http://plain.example.org/x\u0000".toByteArray()
    }

    private fun apk(): File = temp.newFile("sample.apk").also { file ->
        ZipOutputStream(file.outputStream()).use { zip ->
            fun put(name: String, bytes: ByteArray) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
            // Binary XML keeps its strings as UTF-16LE.
            put("AndroidManifest.xml", byteArrayOf(3, 0, 8, 0) + "android.permission.READ_SMS".toByteArray(Charsets.UTF_16LE))
            put("classes.dex", dex())
            put("lib/arm64-v8a/libnative.so", "\u0000JNI_OnLoad\u0000".toByteArray())
            put("META-INF/CERT.RSA", byteArrayOf(1, 2, 3))
        }
    }

    @Test
    fun importedApkIsAnalyzedAndServesTheAgentTools() {
        val file = apk()
        val result = AngrApkAnalyzer(app).importAndAnalyze(file.absolutePath, "")
        assertEquals("sample.apk", result.name)
        assertEquals(listOf("android.permission.READ_SMS"), result.permissions)
        assertEquals(DexSummary("classes.dex", 4096, 120, 30, 12, 45, 7), result.dexFiles.single())
        assertEquals(listOf("lib/arm64-v8a/libnative.so"), result.nativeLibraries)
        assertEquals(listOf("META-INF/CERT.RSA"), result.certificates)
        // Domains come in the order their URLs appear in the dex strings.
        assertEquals(listOf("api.example.com", "plain.example.org"), result.domains)
        // The import is remembered by its absolute path.
        assertEquals(file.absolutePath, ImportedApkStore.load(app).uriText)

        // The agent's APK tools fall back to the imported APK.
        val network = runBlocking {
            AiAgentRuntime(app).execute(AiAgentToolCall("c", "apk_network_scan", "{}"), "")
        }
        assertTrue(network.success)
        // One endpoint per scheme, and the plain http URL is listed after the counts.
        assertTrue(network.content, network.content.contains("httpEndpoints=1\nhttpsEndpoints=1\nhttp=1\nhttp://plain.example.org/x"))
    }
}
