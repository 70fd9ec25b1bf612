/*
 * Checks whether a card number appears in content reachable from a share link by fetching pages,
 * decoding escapes and entities, and searching for the number as a whole token. containsCard
 * drives a queue: each fetched body is normalized, then tested with containsExactCard. It is then
 * mined for further links by extractUrls, which are filtered by isRelevant and ordered by
 * urlPriority before queuing. The in-memory cookie jar carries cookies from earlier responses into
 * later requests of the same instance, so session state from the share page reaches follow-up
 * download or preview links.
 */
package com.norletro.ai.auth

import com.norletro.ai.network.NetworkClients
import java.io.IOException
import java.net.URI
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Request

internal class WeiyunCardListClient {
    /**
     * Cookies live as long as this client instance, so repeated containsCard calls share session
     * state.
     */
    private val cookieJar = MemoryCookieJar()
    private val client = NetworkClients.client(45).newBuilder()
        .cookieJar(cookieJar)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Returns true at the first page containing the number, or false if at least one page was read
     * and none matched. Throws IOException if no fetch produced a body. A blank card number
     * returns false before any request.
     */
    suspend fun containsCard(shareUrl: String, cardNo: String): Boolean = withContext(Dispatchers.IO) {
        val expected = cardNo.trim()
        if (expected.isBlank()) return@withContext false
        // Breadth-first crawl from the share page, visiting at most 24 pages.
        val queue = ArrayDeque<String>()
        val visited = linkedSetOf<String>()
        queue.add(shareUrl)
        var readableResponse = false
        while (queue.isNotEmpty() && visited.size < 24) {
            val url = queue.removeFirst()
            // The same URL can be queued several times before it is visited, and this skip stops
            // refetching. The size check counts distinct URLs attempted, including failed fetches.
            if (!visited.add(url)) continue
            val content = fetch(url, referer = shareUrl) ?: continue
            readableResponse = true
            val normalized = normalize(content)
            if (containsExactCard(normalized, expected)) return@withContext true
            extractUrls(normalized, currentUrl = url)
                .asSequence()
                .filter { isRelevant(it) }
                .sortedByDescending { urlPriority(it) }
                .forEach { next -> if (next !in visited) queue.add(next) }
        }
        // Separates an unreadable list from a card that is simply absent.
        if (!readableResponse) {
            throw IOException("无法读取卡密列表")
        }
        false
    }

    /**
     * Yields null rather than throwing for a malformed URL, a non-2xx status, a network error or a
     * declared body over 8 MiB. An unknown length of -1 passes the size check.
     */
    private fun fetch(url: String, referer: String): String? {
        val request = runCatching {
            Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/126.0 Mobile Safari/537.36")
                .header("Accept", "text/html,application/xhtml+xml,application/json,text/plain,*/*")
                .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.5")
                .header("Referer", referer)
                .get()
                .build()
        }.getOrNull() ?: return null

        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                response.body?.let { body ->
                    if (body.contentLength() > 8 * 1024 * 1024L) null else body.string()
                }
            }
        }.getOrNull()
    }

    private fun containsExactCard(content: String, cardNo: String): Boolean {
        // Tags become newlines so text from adjacent elements lands on separate lines for the
        // whole-line check.
        val clean = content.replace(Regex("<[^>]+>"), "\n")
        // A line such as "ABC-123" with its quotes equals ABC-123 after trimming.
        if (clean.lineSequence().map { it.trim().trim('"', '\'', '`') }.any { it == cardNo }) {
            return true
        }
        // Letters, digits, underscore and hyphen count as part of a token, so ABC-123 is not found
        // inside ABC-1234 or XABC-123. It is found before a comma or space.
        val boundary = Pattern.compile("(?<![A-Za-z0-9_-])" + Pattern.quote(cardNo) + "(?![A-Za-z0-9_-])")
        return boundary.matcher(clean).find()
    }

    private fun normalize(raw: String): String {
        var text = raw
            .replace("\\/", "/")
            .replace("\\r", "\r")
            .replace("\\n", "\n")
            .replace("\\t", "\t")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
        val unicode = Regex("\\\\u([0-9a-fA-F]{4})")
        repeat(3) {
            text = unicode.replace(text) { match -> match.groupValues[1].toInt(16).toChar().toString() }
        }
        return text
    }

    private fun extractUrls(content: String, currentUrl: String): List<String> {
        val values = linkedSetOf<String>()
        // Absolute URLs anywhere in the text, trailing punctuation trimmed.
        Regex("""https?://[^\s\"'<>]+""", RegexOption.IGNORE_CASE).findAll(content).forEach { values.add(cleanUrl(it.value)) }
        // Attribute or JSON-key values are resolved against the current page, so relative paths
        // become absolute.
        Regex("""(?:href|src|url|download_url|downloadUrl|preview_url|previewUrl|file_url|fileUrl|content_url|contentUrl)\s*[:=]\s*[\"']([^\"']+)""", RegexOption.IGNORE_CASE)
            .findAll(content)
            .forEach { match -> resolveUrl(currentUrl, match.groupValues[1])?.let(values::add) }
        Regex("""[\"']((?:/|https?://)[^\"']*(?:download|preview|content|share|\.txt)[^\"']*)[\"']""", RegexOption.IGNORE_CASE)
            .findAll(content)
            .forEach { match -> resolveUrl(currentUrl, match.groupValues[1])?.let(values::add) }
        // Drops resolved results with other schemes, such as mailto or ftp.
        return values.filter { it.startsWith("http://") || it.startsWith("https://") }
    }

    private fun resolveUrl(base: String, value: String): String? {
        val clean = cleanUrl(value)
        if (clean.isBlank() || clean.startsWith("javascript:") || clean.startsWith("data:")) return null
        // URI syntax errors, such as unescaped spaces, give null.
        return runCatching { URI(base).resolve(clean).toString() }.getOrNull()
    }

    private fun cleanUrl(value: String): String = value
        .trim()
        .trimEnd('"', '\'', '\\', ')', ',', ';')
        .replace("\\/", "/")
        .replace("&amp;", "&")

    private fun isRelevant(url: String): Boolean {
        val lower = url.lowercase(Locale.ROOT)
        // A keyword overrides the asset-extension filter, so .../download/app.js stays while
        // .../main.css is dropped.
        val highValue = listOf("download", "preview", "content", ".txt", "file", "outlink", "share_dl").any { lower.contains(it) }
        if (!highValue && listOf(".js", ".css", ".png", ".jpg", ".jpeg", ".gif", ".svg", ".woff", ".ico")
                .any { lower.substringBefore('?').endsWith(it) }
        ) return false
        return highValue || listOf("weiyun", "qcloud", "qq.com", "tencent", "share").any { lower.contains(it) }
    }

    private fun urlPriority(url: String): Int {
        val lower = url.lowercase(Locale.ROOT)
        return when {
            lower.substringBefore('?').endsWith(".txt") -> 100
            listOf("download", "share_dl", "outlink").any { lower.contains(it) } -> 90
            listOf("preview", "content", "file_url", "fileurl").any { lower.contains(it) } -> 80
            lower.contains("weiyun") -> 60
            lower.contains("share") -> 50
            else -> 10
        }
    }

    private class MemoryCookieJar : CookieJar {
        private val cookies = ConcurrentHashMap<String, List<Cookie>>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            if (cookies.isEmpty()) return
            val current = this.cookies[url.host].orEmpty()
            // New cookies replace stored ones with the same name, domain and path. Others are
            // kept.
            val merged = current.filterNot { old -> cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path } }.toMutableList()
            merged.addAll(cookies)
            this.cookies[url.host] = merged
        }

        /**
         * Cookies from every stored host are offered and filtered by Cookie.matches, so a
         * parent-domain cookie set via one host reaches sibling hosts.
         */
        override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.values.flatten().filter { it.matches(url) }
    }
}
