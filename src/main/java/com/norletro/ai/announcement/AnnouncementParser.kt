/*
 * Turns remote announcement text, which may be raw, backslash-escaped, URL-encoded or HTML, into
 * an AnnouncementConfig holding an enabled flag, content and a closable flag. parse builds several
 * decoded variants of the input and runs parseCandidate on each. It keeps the best variant that
 * parses. Every variant first goes through stabilizeText, which puts each field label on its own
 * line followed by a full-width colon. parseFields can then cut the text into label-to-value
 * slices. The object keeps no mutable state, and its regexes are built once.
 */
package com.norletro.ai.announcement

import android.text.Html
import java.io.IOException
import java.net.URLDecoder

object AnnouncementParser {
    private const val FIELD_ENABLED = "是否启用公告"
    private const val FIELD_CONTENT = "公告内容"
    private const val FIELD_CLOSABLE = "能否关闭"
    private val REMOTE_FIELDS = listOf(FIELD_ENABLED, FIELD_CONTENT, FIELD_CLOSABLE)
    /**
     * Matches any of the three labels plus optional whitespace and an optional half- or full-width
     * colon; group 1 is the label itself.
     */
    private val FIELD_PATTERN = Regex(
        "(" + REMOTE_FIELDS.joinToString("|") { Regex.escape(it) } + ")\\s*[：:]?"
    )

    /**
     * Every candidate is tried, not just the first that succeeds. Failures are swallowed, and only
     * the last failure's message is used, and only when no candidate parses at all.
     */
    @Throws(IOException::class)
    fun parse(rawText: String): AnnouncementConfig {
        if (rawText.isBlank()) throw IOException("公告配置内容为空")
        val parsed = mutableListOf<AnnouncementConfig>()
        var lastError: Throwable? = null
        for (candidate in buildCandidates(rawText)) {
            runCatching { parseCandidate(candidate) }
                .onSuccess { parsed += it }
                .onFailure { lastError = it }
        }
        // Prefer the candidate that kept the most line breaks, then the longest content
        return parsed.maxWithOrNull(
            compareBy<AnnouncementConfig> { it.content.count { char -> char == '\n' } }
                .thenBy { it.content.length }
        ) ?: throw IOException(lastError?.message ?: "未找到可解析的公告配置")
    }

    /**
     * All three labels are required. The enabled and closable flags read only the first non-blank
     * line of their slice, while the content keeps its whole slice.
     */
    private fun parseCandidate(text: String): AnnouncementConfig {
        val fields = parseFields(text)
        if (FIELD_ENABLED !in fields) throw IOException("缺少是否启用公告")
        if (FIELD_CONTENT !in fields) throw IOException("缺少公告内容")
        if (FIELD_CLOSABLE !in fields) throw IOException("缺少能否关闭")

        val enabled = parseEnabled(fields[FIELD_ENABLED].orEmpty().firstValue())
        val content = normalizeContent(fields[FIELD_CONTENT].orEmpty())
        val closable = parseClosable(fields[FIELD_CLOSABLE].orEmpty().firstValue())

        return AnnouncementConfig(enabled = enabled, content = content, closable = closable)
    }

    /**
     * Candidates that lack any label are dropped, and duplicates left after stabilizing are parsed
     * only once. If none qualifies, the stabilized escape-decoded text is returned alone, so parse
     * still gets a specific missing-field error.
     */
    private fun buildCandidates(text: String): List<String> {
        val normalized = decodeEscapedText(text)
        val urlDecoded = decodeUrlText(normalized)
        return listOf(
            text,
            normalized,
            urlDecoded,
            htmlToPlainText(normalized),
            stripHtml(normalized),
            htmlToPlainText(urlDecoded)
        ).map { stabilizeText(it) }
            .filter { candidate -> REMOTE_FIELDS.all { it in candidate } }
            .distinct()
            .ifEmpty { listOf(stabilizeText(normalized)) }
    }

    /**
     * Each value runs from the end of its label match to the start of the next match, or to the
     * end of the text. For example, "A：x\nB：y" gives A→x and B→y. A repeated label overwrites its
     * earlier value.
     */
    private fun parseFields(text: String): Map<String, String> {
        val normalized = stabilizeText(text)
        val matches = FIELD_PATTERN.findAll(normalized).toList()
        if (matches.isEmpty()) return emptyMap()
        val values = linkedMapOf<String, String>()
        matches.forEachIndexed { index, match ->
            val key = match.groupValues[1]
            val valueStart = match.range.last + 1
            val valueEnd = matches.getOrNull(index + 1)?.range?.first ?: normalized.length
            if (valueEnd >= valueStart) {
                values[key] = normalized.substring(valueStart, valueEnd).trimBoundary().trimFieldJunk()
            }
        }
        return values
    }

    /**
     * Block tags become newlines. Each label, with its surrounding whitespace and optional colon,
     * is then rewritten as newline, label and full-width colon, so FIELD_PATTERN finds clean
     * boundaries whatever order the fields come in. Runs of spaces and tabs shrink to one space,
     * while newlines are kept.
     */
    private fun stabilizeText(value: String): String = normalizeLineBreaks(value)
        .replace(Regex("</?(p|div|li|ul|ol|section|article|h[1-6]|tr|td|th|pre|textarea)\\b[^>]*>", RegexOption.IGNORE_CASE), "\n")
        .replace('\r', '\n')
        .let { text ->
            REMOTE_FIELDS.fold(text) { acc, field ->
                acc.replace(Regex("\\s*${Regex.escape(field)}\\s*[：:]?"), "\n$field：")
            }
        }
        .replace(Regex("[\\t ]+"), " ")
        .trim()

    /**
     * Every tag becomes a break and each line is trimmed. Three or more consecutive breaks
     * collapse to a single blank line.
     */
    private fun normalizeContent(value: String): String = normalizeLineBreaks(decodeEscapedText(value))
        .replace(Regex("</?(p|div|li|ul|ol|section|article|h[1-6]|tr|td|th|pre|textarea)\\b[^>]*>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("<[^>]+>"), "\n")
        .replace('\r', '\n')
        .lines()
        .joinToString("\n") { it.trim() }
        .replace(Regex("\n{3,}"), "\n\n")
        .trimBoundary()

    /**
     * Literal backslash-n or backslash-r sequences, <br> tags and their entity-escaped form all
     * become real newlines. BOM and zero-width spaces are removed.
     */
    private fun normalizeLineBreaks(value: String): String = value
        .replace("\uFEFF", "")
        .replace("\u200B", "")
        .replace("\u00A0", " ")
        .replace("\\r\\n", "\n")
        .replace("\\n", "\n")
        .replace("\\r", "\n")
        .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("&lt;br\\s*/?&gt;", RegexOption.IGNORE_CASE), "\n")

    private fun decodeEscapedText(value: String): String = value
        .replace("\\/", "/")
        .replace("\\r\\n", "\n")
        .replace("\\n", "\n")
        .replace("\\r", "\n")
        .replace("\\t", "\t")
        .replace(Regex("\\\\u([0-9a-fA-F]{4})")) { match ->
            match.groupValues[1].toInt(16).toChar().toString()
        }

    /**
     * URLDecoder throws on malformed percent sequences, and the input is then returned unchanged.
     * It also turns + into a space.
     */
    private fun decodeUrlText(value: String): String = runCatching {
        URLDecoder.decode(value, Charsets.UTF_8.name())
    }.getOrDefault(value)

    /**
     * Block tags are rewritten as <br> so that block boundaries survive as line breaks in
     * Html.fromHtml's output.
     */
    private fun htmlToPlainText(value: String): String {
        val normalized = normalizeLineBreaks(value)
            .replace(Regex("</?(p|div|li|ul|ol|section|article|h[1-6]|tr|td|th|pre|textarea)\\b[^>]*>", RegexOption.IGNORE_CASE), "<br>")
        return Html.fromHtml(normalized, 0).toString()
    }

    /**
     * Unlike htmlToPlainText, this leaves entities undecoded. Script and style bodies are removed
     * whole before the remaining tags become newlines.
     */
    private fun stripHtml(value: String): String = normalizeLineBreaks(value)
        .replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("<style[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("</?(p|div|li|ul|ol|section|article|h[1-6]|tr|td|th|pre|textarea)\\b[^>]*>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("<[^>]+>"), "\n")

    private fun String.firstValue(): String = lineSequence()
        .map { it.trim() }
        .firstOrNull { it.isNotEmpty() }
        .orEmpty()

    /**
     * Exact words are matched case-insensitively first. Other values fall to a prefix test, so 是的
     * counts as true, and unrecognised text throws, failing only this candidate.
     */
    private fun parseEnabled(value: String): Boolean = when (value.lowercase()) {
        "是", "true", "1", "yes", "y" -> true
        "否", "不", "false", "0", "no", "n" -> false
        else -> startsWithEnabled(value)
    }

    private fun startsWithEnabled(value: String): Boolean = when {
        value.startsWith("是") -> true
        value.startsWith("否") || value.startsWith("不") -> false
        else -> throw IOException("是否启用公告配置无效")
    }

    private fun parseClosable(value: String): Boolean = when (value.lowercase()) {
        "能", "可", "true", "1", "yes", "y" -> true
        "不能", "否", "不", "false", "0", "no", "n" -> false
        else -> startsWithClosable(value)
    }

    /**
     * A prefix fallback in the same way as startsWithEnabled; a value matching neither set throws.
     */
    private fun startsWithClosable(value: String): Boolean = when {
        value.startsWith("不能") || value.startsWith("否") || value.startsWith("不") -> false
        value.startsWith("能") || value.startsWith("可") -> true
        else -> throw IOException("能否关闭配置无效")
    }

    private fun String.trimBoundary(): String = trim { it == '\r' || it == '\n' || it.isWhitespace() }

    /**
     * Strips surrounding quotes or backticks and any leading colons left after the label, so "是"
     * becomes 是.
     */
    private fun String.trimFieldJunk(): String = trim()
        .trim('"', '\'', '`')
        .trim()
        .replace(Regex("^[：:]+"), "")
        .trim()
}
