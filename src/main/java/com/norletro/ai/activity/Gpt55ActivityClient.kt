/*
 * Downloads a text configuration over HTTP GET and turns it into a Gpt55ActivityConfig through
 * Gpt55ActivityParser. fetch builds a request to a cache-busted URL with no-cache headers, runs it
 * synchronously on the calling thread, and throws IOException for a non-2xx status or a blank
 * body. Each client owns one OkHttpClient that follows redirects and limits connect, read, write
 * and the whole call to 5 seconds.
 */
package com.norletro.ai.activity

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class Gpt55ActivityClient(private val activityUrl: String = ACTIVITY_URL) {
    /**
     * callTimeout caps the whole call, redirects included, so slow phases cannot add up beyond 5
     * s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    fun fetch(): Gpt55ActivityConfig {
        val request = Request.Builder()
            .url(buildRequestUrl())
            .header("Cache-Control", "no-cache, no-store, max-age=0")
            .header("Pragma", "no-cache")
            .header("Accept", "text/plain,text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.5")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 13; NorleTro) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36"
            )
            .get()
            .build()

        // use closes the response on every path, including the throws below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("GPT-5.5 活动配置请求失败：${response.code}")
            }
            // A missing body becomes empty and is rejected just like whitespace-only text.
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) {
                throw IOException("GPT-5.5 活动配置内容为空")
            }
            return Gpt55ActivityParser.parse(body)
        }
    }

    // Appends a timestamp so intermediate caches never serve a stale config.
    private fun buildRequestUrl(): String {
        // Example: a URL ending in ?a=1 gets &_norletro_cache_bust=123 appended, and one with no
        // query gets ?_norletro_cache_bust=123.
        val separator = if (activityUrl.contains('?')) "&" else "?"
        return "$activityUrl${separator}_norletro_cache_bust=${System.currentTimeMillis()}"
    }

    companion object {
        private const val ACTIVITY_URL = "https://files.example/gpt55-activity"
        private const val TIMEOUT_MS = 5000L
    }
}
