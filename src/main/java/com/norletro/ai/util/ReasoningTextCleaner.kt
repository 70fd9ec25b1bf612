/*
 * Separates model output into visible text and hidden reasoning, strips agent_tool directives, and
 * pulls a JSON payload out of an agent_tool block. split walks the reasoning tags in order and
 * tracks nesting depth to decide which side each stretch of text goes to. The sanitize and remove
 * functions delete whole blocks, unclosed blocks and stray tags with the regexes. They all trim a
 * half-received tag from the end of streamed text and finish with sanitizePlainText.
 */
package com.norletro.ai.util

object ReasoningTextCleaner {
    /**
     * Matches one opening or closing think, thinking, analysis or reasoning tag, attributes
     * included; the \b stops a match on a longer name such as "<thinker".
     */
    private val reasoningTagPattern =
        Regex("<\\s*/?\\s*(think|thinking|analysis|reasoning)\\b[^>]*>", RegexOption.IGNORE_CASE)
    /**
     * The backreference \1 requires the closing tag to carry the same name as the opening one, and
     * the lazy body stops at the first such close.
     */
    private val reasoningBlockPattern =
        Regex(
            "<\\s*(think|thinking|analysis|reasoning)\\b[^>]*>[\\s\\S]*?</\\s*\\1\\s*>",
            RegexOption.IGNORE_CASE
        )
    /**
     * Matches an opening tag that has no close, up to the end of the text, so a reasoning block
     * still streaming in is hidden.
     */
    private val incompleteReasoningBlockPattern =
        Regex(
            "<\\s*(think|thinking|analysis|reasoning)\\b[^>]*>[\\s\\S]*$",
            RegexOption.IGNORE_CASE
        )

    private val agentTagPattern = Regex("<\\s*/?\\s*agent_tool\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val agentBlockPattern =
        Regex("<\\s*agent_tool\\b[^>]*>[\\s\\S]*?</\\s*agent_tool\\s*>", RegexOption.IGNORE_CASE)
    private val incompleteAgentBlockPattern =
        Regex("<\\s*agent_tool\\b[^>]*>[\\s\\S]*$", RegexOption.IGNORE_CASE)
    private val agentPayloadPattern =
        Regex("<\\s*agent_tool\\b[^>]*>([\\s\\S]*?)</\\s*agent_tool\\s*>", RegexOption.IGNORE_CASE)

    /**
     * removeTrailingTagPrefix only tests proper prefixes of these fragments, so a text ending in a
     * lone "<" loses that character.
     */
    private val trailingTagFragments = listOf(
        "<think", "<thinking", "<analysis", "<reasoning", "</think",
        "</thinking", "</analysis", "</reasoning", "<agent", "<agent_", "<agent_tool",
        "</agent", "</agent_", "</agent_tool"
    )

    data class Split(val content: String, val reasoning: String)

    /**
     * For example, "a<think>b</think>c" gives content "ac" and reasoning "b". Nested opens raise
     * depth, and a stray close at depth 0 is ignored.
     */
    fun split(text: String, includeIncompleteReasoning: Boolean): Split {
        if (text.isBlank()) return Split("", "")

        val content = StringBuilder()
        val reasoning = StringBuilder()
        var cursor = 0
        var depth = 0

        reasoningTagPattern.findAll(text).forEach { match ->
            val segment = text.substring(cursor, match.range.first)
            if (depth > 0) reasoning.append(segment) else content.append(removeTrailingTagPrefix(segment))

            // The regex also catches a close written with a space, such as "< /think>".
            val isClosing = match.value.startsWith("</") || Regex("<\\s*/")
                .containsMatchIn(match.value)
            if (isClosing) {
                if (depth > 0) depth--
            } else {
                depth++
            }
            cursor = match.range.last + 1
        }

        val tail = text.substring(cursor)
        // The text after an unclosed tag is kept as reasoning only when the caller asks for it;
        // otherwise it is dropped.
        if (depth > 0) {
            if (includeIncompleteReasoning) reasoning.append(tail)
        } else {
            content.append(removeTrailingTagPrefix(tail))
        }

        return Split(
            content = sanitizeVisibleContent(content.toString()),
            reasoning = sanitizeReasoningContent(reasoning.toString())
        )
    }

    fun sanitizeVisibleContent(value: String): String {
        if (value.isBlank()) return ""
        var output = removeTrailingTagPrefix(value)
        // Whole blocks are removed before loose tags, so their inner text disappears too; only
        // unmatched tags are then stripped alone.
        output = output.replace(reasoningBlockPattern, "")
        output = output.replace(incompleteReasoningBlockPattern, "")
        output = output.replace(agentBlockPattern, "")
        output = output.replace(incompleteAgentBlockPattern, "")
        output = output.replace(reasoningTagPattern, "")
        output = output.replace(agentTagPattern, "")
        return removeTrailingTagPrefix(output).sanitizePlainText()
    }

    fun sanitizeReasoningContent(value: String): String {
        if (value.isBlank()) return ""
        var output = removeTrailingTagPrefix(value)
        // Reasoning text is kept, and only agent_tool blocks and reasoning tag markers are
        // removed.
        output = output.replace(agentBlockPattern, "")
        output = output.replace(incompleteAgentBlockPattern, "")
        output = output.replace(reasoningTagPattern, "")
        output = output.replace(agentTagPattern, "")
        return removeTrailingTagPrefix(output).sanitizePlainText()
    }

    fun wrapReasoning(value: String): String {
        val cleaned = sanitizeReasoningContent(value)
        return if (cleaned.isBlank()) "" else "<think>$cleaned</think>"
    }

    fun extractAgentToolPayload(value: String): String? {
        if (value.isBlank()) return null
        val match = agentPayloadPattern.find(value) ?: return null
        val payload = match.groupValues[1].trim()
        // Balanced JSON from the first block is preferred; otherwise the trimmed payload is
        // returned only if it starts with { and ends with }, else null.
        return extractBalancedJson(payload) ?: payload.takeIf {
            it.startsWith("{") && it.endsWith("}")
        }
    }

    fun removeAgentDirectives(value: String): String {
        if (value.isBlank()) return ""
        var output = removeTrailingTagPrefix(value)
        output = output.replace(agentBlockPattern, "")
        output = output.replace(incompleteAgentBlockPattern, "")
        output = output.replace(agentTagPattern, "")
        return removeTrailingTagPrefix(output).sanitizePlainText()
    }

    // Drops a partially received tag (e.g. "<thin") left at the end of the text.
    private fun removeTrailingTagPrefix(value: String): String {
        var output = value
        trailingTagFragments.forEach { fragment ->
            val maxLength = minOf(fragment.length - 1, output.length)
            for (length in maxLength downTo 1) {
                if (output.takeLast(length).equals(fragment.take(length), ignoreCase = true)) {
                    output = output.dropLast(length)
                    break
                }
            }
        }
        return output
    }

    // Returns the first brace-balanced JSON object, ignoring braces inside string literals.
    private fun extractBalancedJson(value: String): String? {
        val start = value.indexOf('{')
        if (start < 0) return null
        var depth = 0
        var inString = false
        var escaping = false
        for (index in start until value.length) {
            val char = value[index]
            if (inString) {
                // The character after a backslash is skipped, so an escaped quote does not end the
                // string.
                if (escaping) {
                    escaping = false
                } else when (char) {
                    '\\' -> escaping = true
                    '"' -> inString = false
                }
                continue
            }
            when (char) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return value.substring(start, index + 1).trim()
                }
            }
        }
        // Reached when the braces never balance.
        return null
    }

    private fun String.sanitizePlainText(): String {
        // Removes byte-order marks, strips spaces and tabs before each newline, caps blank runs at
        // three newlines and trims the ends.
        return replace("\uFEFF", "")
            .replace(Regex("[ \\t\\x0B\\f\\r]+\\n"), "\n")
            .replace(Regex("\\n{4,}"), "\n\n\n")
            .trim()
    }
}
