/*
 * Turns raw remote text, which may be plain text, JSON-escaped, URL-encoded or HTML, into a
 * Gpt55ActivityConfig. parse asks buildCandidates for several decoded variants of the text. Each
 * variant goes through parseFields, which splits it into labelled values, and then through
 * parseCandidate, which validates those values. The least noisy successful result is returned.
 * Field splitting depends on stabilizeText putting each known label at a line start. Content is
 * cleaned separately by normalizeContent and truncateContentJunk. The object keeps no mutable
 * state.
 */
package com.norletro.ai.activity

import android.text.Html
import java.io.IOException
import java.net.URLDecoder
import java.util.Locale

object Gpt55ActivityParser {
    private const val FIELD_ENABLED = "是否启用"
    private const val FIELD_CONTENT = "弹窗内容"
    internal const val FIELD_BASE_URL = "接口地址"
    internal const val FIELD_API_KEY = "密钥"
    internal const val FIELD_MODEL = "模型"

    private val REMOTE_FIELDS = listOf(
        FIELD_ENABLED,
        FIELD_CONTENT,
        FIELD_BASE_URL,
        FIELD_API_KEY,
        FIELD_MODEL
    )
    /**
     * buildCandidates drops any variant that lacks one of these labels.
     */
    private val REQUIRED_FIELDS = listOf(FIELD_ENABLED)
    /**
     * Content ends at the earliest match of any of these patterns: a later field label, or a JSON
     * or script fragment that has leaked in from page source.
     */
    private val CONTENT_STOP_PATTERNS = listOf(
        Regex("""\s*接口地址\s*[：:]"""),
        Regex("""\s*密钥\s*[：:]"""),
        Regex("""\s*模型\s*[：:]"""),
        Regex("""[\s　]*接[\"'‘’“”`]\s*[,，]\s*[\"'‘’“”`]teamFlag[\"'‘’“”`]"""),
        Regex("""[\s　]*\{\s*[\"'‘’“”`]teamFlag[\"'‘’“”`]"""),
        Regex("""[\s　]*[\"'‘’“”`]teamFlag[\"'‘’“”`]"""),
        Regex("""[\s　]*[\"'‘’“”`]compressDirPaths[\"'‘’“”`]"""),
        Regex("""[\s　]*[\"'‘’“”`]isWhiteShareOwner[\"'‘’“”`]"""),
        Regex("""[\s　]*window\."""),
        Regex("""[\s　]*document\."""),
        Regex("""[\s　]*location\.pathname"""),
        Regex("""[\s　]*function\s*\("""),
        Regex("""[\s　]*var\s+[A-Za-z_$]"""),
        Regex("""[\s　]*<script""", RegexOption.IGNORE_CASE)
    )
    /**
     * Group 1 captures the label. It may be followed by whitespace and then an ASCII or full-width
     * colon.
     */
    private val FIELD_PATTERN = Regex(
        "(" + REMOTE_FIELDS.joinToString("|") { Regex.escape(it) } + ")\\s*[：:]"
    )

    /**
     * Every candidate is tried. A failure only replaces lastError, so when nothing parses, only
     * the message of the last failure reaches the caller.
     */
    fun parse(rawText: String): Gpt55ActivityConfig {
        if (rawText.isBlank()) {
            throw IOException("GPT-5.5 活动配置内容为空")
        }

        val configs = mutableListOf<Gpt55ActivityConfig>()
        var lastError: Throwable? = null
        for (candidate in buildCandidates(rawText)) {
            runCatching { parseCandidate(candidate) }
                .onSuccess { configs.add(it) }
                .onFailure { lastError = it }
        }

        // The lowest noise score wins first, then enabled over disabled, then shorter content. For
        // example, a disabled candidate scoring 0 beats an enabled one scoring 100.
        return configs
            .minWithOrNull(
                compareBy<Gpt55ActivityConfig> { contentNoiseScore(it.content) }
                    .thenBy { if (it.enabled) 0 else 1 }
                    .thenBy { it.content.length }
            )
            ?: throw IOException(lastError?.message ?: "未找到可解析的 GPT-5.5 活动配置")
    }

    /**
     * Only the enabled label is mandatory. A disabled config may carry empty fields, but an
     * enabled one needs all four other values non-blank.
     */
    private fun parseCandidate(text: String): Gpt55ActivityConfig {
        val fields = parseFields(text)
        if (!fields.containsKey(FIELD_ENABLED)) {
            throw IOException("缺少是否启用")
        }

        // The single-value fields use only their first non-empty line. Content keeps all of its
        // lines.
        val enabled = parseEnabled(firstValue(fields[FIELD_ENABLED].orEmpty()))
        val content = normalizeContent(fields[FIELD_CONTENT].orEmpty())
        val baseUrl = trimFieldJunk(firstValue(fields[FIELD_BASE_URL].orEmpty()))
        val apiKey = trimFieldJunk(firstValue(fields[FIELD_API_KEY].orEmpty()))
        val model = trimFieldJunk(firstValue(fields[FIELD_MODEL].orEmpty()))

        if (enabled) {
            if (content.isBlank()) throw IOException("缺少弹窗内容")
            if (baseUrl.isBlank()) throw IOException("缺少接口地址")
            if (apiKey.isBlank()) throw IOException("缺少密钥")
            if (model.isBlank()) throw IOException("缺少模型")
        }

        return Gpt55ActivityConfig(
            enabled,
            content,
            baseUrl,
            apiKey,
            model
        )
    }

    /**
     * Six variants are built and each is stabilized. Only variants containing every required label
     * are kept, and duplicates are removed. If none qualify, the stabilized escape-decoded text is
     * still returned, so parse always has one candidate to try.
     */
    private fun buildCandidates(text: String): List<String> {
        val decodedEscapes = decodeEscapedText(text)
        val decodedUrl = decodeUrlText(decodedEscapes)
        return listOf(
            text,
            decodedEscapes,
            decodedUrl,
            htmlToPlainText(decodedEscapes),
            stripHtml(decodedEscapes),
            htmlToPlainText(decodedUrl)
        ).map { stabilizeText(it) }
            .filter { candidate -> REQUIRED_FIELDS.all { field -> candidate.contains(field) } }
            .distinct()
            .ifEmpty { listOf(stabilizeText(decodedEscapes)) }
    }

    /**
     * Each value runs from just after its colon to the start of the next label match, or to the
     * end of the text. A repeated label overwrites its earlier value in the map.
     */
    private fun parseFields(text: String): Map<String, String> {
        val normalized = stabilizeText(text)
        val matches = FIELD_PATTERN.findAll(normalized).toList()
        if (matches.isEmpty()) return emptyMap()

        val values = linkedMapOf<String, String>()
        matches.forEachIndexed { index, match ->
            val fieldName = match.groupValues[1]
            val valueStart = match.range.last + 1
            val valueEnd = matches.getOrNull(index + 1)?.range?.first ?: normalized.length
            if (valueEnd >= valueStart) {
                values[fieldName] = trimFieldJunk(trimBoundary(normalized.substring(valueStart, valueEnd)))
            }
        }
        return values
    }

    /**
     * Block tags become newlines. A label preceded by a line start or by whitespace is moved onto
     * its own line with a full-width colon. A label glued to preceding non-space text is left in
     * place.
     */
    private fun stabilizeText(value: String): String {
        var text = normalizeLineBreaks(value)
            .replace(Regex("</?(p|div|li|ul|ol|section|article|h[1-6]|tr|td|th|pre|textarea)\\b[^>]*>", RegexOption.IGNORE_CASE), "\n")
            .replace('\r', '\n')

        REMOTE_FIELDS.forEach { field ->
            text = text.replace(
                Regex("(?m)(^|[\\s　]+)${Regex.escape(field)}\\s*[：:]"),
                "\n$field："
            )
        }

        return text
            .replace(Regex("[\\t ]+"), " ")
            .trim()
    }

    /**
     * Escapes are decoded and every remaining tag becomes a newline before junk is cut. Each line
     * is then trimmed, and runs of three or more newlines shrink to a single blank line.
     */
    private fun normalizeContent(value: String): String {
        return normalizeLineBreaks(decodeEscapedText(value))
            .replace(Regex("</?(p|div|li|ul|ol|section|article|h[1-6]|tr|td|th|pre|textarea)\\b[^>]*>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), "\n")
            .replace('\r', '\n')
            .let { truncateContentJunk(it) }
            .lines()
            .joinToString("\n") { it.trim() }
            .let { trimBoundary(it.replace(Regex("\n{3,}"), "\n\n")) }
            .let { trimFieldJunk(it) }
    }

    /**
     * The cut is made at the smallest start index among all pattern matches. The trailing regex
     * then removes leftover spaces, quotes and punctuation, plus one optional label-initial
     * character that the cut can leave behind.
     */
    private fun truncateContentJunk(value: String): String {
        var cutIndex = value.length
        CONTENT_STOP_PATTERNS.forEach { pattern ->
            val match = pattern.find(value)
            if (match != null && match.range.first < cutIndex) {
                cutIndex = match.range.first
            }
        }
        return value.substring(0, cutIndex)
            .replace(Regex("[\\s　]*[接密模]?[\"'‘’“”`，,;；:：\\s]*$"), "")
    }

    /**
     * Blank content scores 1000, so it loses to most non-blank content. Each script or JSON marker
     * adds 100. Text over 300 characters adds length/10, so 450 characters add 45. Each brace or
     * angle bracket adds 1, so "<b>hi</b>" scores 4.
     */
    internal fun contentNoiseScore(value: String): Int {
        if (value.isBlank()) return 1000
        var score = 0
        if (value.contains("teamFlag")) score += 100
        if (value.contains("compressDirPaths")) score += 100
        if (value.contains("window.")) score += 100
        if (value.contains("document.")) score += 100
        if (value.contains("function(")) score += 100
        if (value.contains("location.pathname")) score += 100
        if (value.length > 300) score += value.length / 10
        score += value.count { it == '{' || it == '}' || it == '<' || it == '>' }
        return score
    }

    /**
     * The two-character sequence for a CRLF pair is replaced before the single ones, so the pair
     * yields one newline rather than two. Escaped &lt;br&gt; is handled as well as a literal <br>.
     */
    private fun normalizeLineBreaks(value: String): String {
        return value
            .replace("\uFEFF", "")
            .replace("\u200B", "")
            .replace("\u00A0", " ")
            .replace("\\r\\n", "\n")
            .replace("\\n", "\n")
            .replace("\\r", "\n")
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("&lt;br\\s*/?&gt;", RegexOption.IGNORE_CASE), "\n")
    }

    private fun decodeEscapedText(value: String): String {
        return value
            .replace("\\/", "/")
            .replace("\\r\\n", "\n")
            .replace("\\n", "\n")
            .replace("\\r", "\n")
            .replace("\\t", "\t")
            .replace(Regex("\\\\u([0-9a-fA-F]{4})")) { match ->
                match.groupValues[1].toInt(16).toChar().toString()
            }
    }

    /**
     * URLDecoder also turns '+' into a space. On malformed percent-encoding it throws, and the
     * input is then returned unchanged.
     */
    private fun decodeUrlText(value: String): String {
        return runCatching {
            URLDecoder.decode(value, Charsets.UTF_8.name())
        }.getOrDefault(value)
    }

    /**
     * Block tags become <br> before Html.fromHtml runs, so their line breaks survive into the
     * plain text. Entities are decoded by fromHtml.
     */
    private fun htmlToPlainText(value: String): String {
        val normalized = normalizeLineBreaks(value)
        val withBreaks = normalized
            .replace(Regex("</?(p|div|li|ul|ol|section|article|h[1-6]|tr|td|th|pre|textarea)\\b[^>]*>", RegexOption.IGNORE_CASE), "<br>")
        return Html.fromHtml(withBreaks, 0).toString()
    }

    /**
     * Script and style blocks are removed along with their bodies, and every other tag becomes a
     * newline. Unlike htmlToPlainText, entities are not decoded.
     */
    private fun stripHtml(value: String): String {
        return normalizeLineBreaks(value)
            .replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<style[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("</?(p|div|li|ul|ol|section|article|h[1-6]|tr|td|th|pre|textarea)\\b[^>]*>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), "\n")
    }

    private fun firstValue(value: String): String {
        return value.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()
    }

    /**
     * Matching is case-insensitive. The Chinese yes and no markers match by prefix, while the
     * English and digit tokens must match exactly. For example, "TRUE" gives true and "yes please"
     * throws.
     */
    private fun parseEnabled(value: String): Boolean {
        val normalized = value.lowercase(Locale.ROOT)
        if (normalized.startsWith("是") || normalized == "true" || normalized == "1" || normalized == "yes" || normalized == "y") {
            return true
        }
        if (normalized.startsWith("否") || normalized.startsWith("不") || normalized == "false" || normalized == "0" || normalized == "no" || normalized == "n") {
            return false
        }
        throw IOException("是否启用配置无效")
    }

    /**
     * isWhitespace already covers '\r' and '\n'. The result is empty when the input is all
     * whitespace.
     */
    private fun trimBoundary(value: String): String {
        var start = 0
        var end = value.length
        while (start < end && (value[start] == '\r' || value[start] == '\n' || value[start].isWhitespace())) {
            start++
        }
        while (end > start && (value[end - 1] == '\r' || value[end - 1] == '\n' || value[end - 1].isWhitespace())) {
            end--
        }
        return value.substring(start, end)
    }

    /**
     * For example, the quoted value "：abc" loses its quotes and then its leading colon, giving
     * abc.
     */
    private fun trimFieldJunk(value: String): String {
        return value.trim()
            .trim('"', '\'', '`')
            .trim()
            .replace(Regex("^[：:]+"), "")
            .trim()
    }

}
