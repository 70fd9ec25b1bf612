/*
 * Turns a message's Markdown-like text into Compose UI. parseMarkdownBlocks first removes
 * backslash escapes, then splits the text into lines and groups them into MarkdownBlock values.
 * MarkdownMessageText remembers that list for each content string and draws each block with a
 * matching composable. Paragraph, heading, bullet and quote text goes through MarkdownInlineText,
 * which uses buildInlineMarkdown to turn backtick code, bold, italic and link syntax into styled
 * spans. Code blocks and tables get their own surfaces that scroll horizontally. The block parser
 * and its paragraph-ending check share the file-level regexes, so changing one changes both.
 */
package com.norletro.ai.screen.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.norletro.ai.R

/**
 * Allows up to three leading spaces, one to six hashes and at least one whitespace. "####### x"
 * has seven hashes and does not match, and "#x" fails for lack of the space.
 */
private val headingRegex = Regex("^\\s{0,3}(#{1,6})\\s+(.*)$")
/**
 * Any indentation is accepted, so nested items are flattened: "    - item" yields group 1 "item".
 */
private val unorderedListRegex = Regex("^\\s*[-*+]\\s+(.*)$")
/**
 * Matches both "2. x" and "2) x". Group 1 keeps the digits, which become the bullet marker.
 */
private val orderedListRegex = Regex("^\\s*(\\d+)[.)]\\s+(.*)$")
/**
 * Any line whose first non-space character is '>' is a quote line, even with nothing after the
 * '>'.
 */
private val quoteRegex = Regex("^\\s*>.*$")
private val quotePrefixRegex = Regex("^\\s*>\\s?")
/**
 * The backreference requires the same character at least three times, with spaces allowed between
 * them. "- - -", "***" and "___" match; "-*-" does not.
 */
private val dividerRegex = Regex("^\\s*([-*_])(\\s*\\1){2,}\\s*$")
/**
 * Needs at least one dash group followed by a pipe. "|---|" and ":--|--:" match, but a bare "---"
 * does not, so a divider under a line that contains a pipe does not start a table.
 */
private val tableSeparatorRegex = Regex("^\\s*\\|?(\\s*:?-+:?\\s*\\|)+\\s*(:?-+:?\\s*)?$")

/**
 * Renders each parsed block in a column with 8dp gaps. color is the base text color; quote text
 * and list markers use reduced alpha of it.
 */
@Composable
fun MarkdownMessageText(
    content: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    // Keyed on content, so parsing reruns only when the message text changes, not on every
    // recomposition.
    val blocks = remember(content) { parseMarkdownBlocks(content) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        blocks.forEach { block ->
            when (block) {
                is MarkdownBlock.Paragraph -> {
                    MarkdownInlineText(
                        text = block.text,
                        color = color,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                is MarkdownBlock.Heading -> {
                    // Levels 4 to 6 fall back to bodyLarge. All levels are drawn bold.
                    val style = when (block.level) {
                        1 -> MaterialTheme.typography.titleLarge
                        2 -> MaterialTheme.typography.titleMedium
                        3 -> MaterialTheme.typography.titleSmall
                        else -> MaterialTheme.typography.bodyLarge
                    }
                    MarkdownInlineText(
                        text = block.text,
                        color = color,
                        style = style,
                        fontWeight = FontWeight.Bold
                    )
                }

                is MarkdownBlock.Bullet -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = block.marker,
                            color = color.copy(alpha = 0.82f),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Bold
                        )
                        // weight(1f, fill = false) lets long item text wrap in the space beside
                        // the marker without stretching the row to full width.
                        MarkdownInlineText(
                            text = block.text,
                            color = color,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f, fill = false)
                        )
                    }
                }

                is MarkdownBlock.Quote -> {
                    // The intrinsic height lets the side bar fill the quoted text's height.
                    Row(
                        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(99.dp))
                                .background(color.copy(alpha = 0.35f))
                                .padding(vertical = 2.dp)
                        )
                        MarkdownInlineText(
                            text = block.text,
                            color = color.copy(alpha = 0.86f),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                is MarkdownBlock.Code -> {
                    CodeBlockView(
                        language = block.language,
                        code = block.code
                    )
                }
                is MarkdownBlock.Table -> {
                    TableBlockView(
                        table = block
                    )
                }

                MarkdownBlock.Divider -> {
                    // The Box has no content, so its height comes only from padding: 4dp above,
                    // 4dp below and 1dp inside. The background sits between the two paddings, so
                    // only that 1dp strip is coloured, giving a thin line with 4dp of space on
                    // each side.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .background(color.copy(alpha = 0.18f))
                            .padding(top = 1.dp)
                    )
                }
            }
        }
    }
}

/**
 * Draws one block's text with inline Markdown styles. A fontWeight argument overrides the weight
 * in style; without it, the style's own weight is kept.
 */
@Composable
private fun MarkdownInlineText(
    text: String,
    color: Color,
    style: TextStyle,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null
) {
    val codeBackground = MaterialTheme.colorScheme.surface.copy(alpha = 0.70f)
    val linkColor = MaterialTheme.colorScheme.primary
    // The theme colours are part of the key because they are baked into the spans, so a theme
    // change must rebuild the string.
    val annotatedText = remember(text, codeBackground, linkColor) {
        buildInlineMarkdown(
            raw = text,
            codeBackground = codeBackground,
            linkColor = linkColor
        )
    }
    Text(
        text = annotatedText,
        modifier = modifier,
        color = color,
        style = style.copy(fontWeight = fontWeight ?: style.fontWeight)
    )
}

/**
 * Shows a fenced code block in monospace on a rounded surface. The header with the language label
 * and copy button appears only when the fence named a language.
 */
@Composable
private fun CodeBlockView(
    language: String?,
    code: String
) {
    val context = LocalContext.current
    val copyCodeContentDescription = stringResource(R.string.copy_code)
    val innerScroll = rememberScrollState()

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.82f),
        tonalElevation = 1.dp
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            if (!language.isNullOrBlank()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 8.dp, end = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = language,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Medium
                    )
                    // Remembered on context and code, so the click lambda stays the same across
                    // recompositions. It copies the untrimmed code, while the text below shows it
                    // with trailing whitespace removed.
                    val onCopy = remember(context, code) {
                        { copyToClipboard(context, code) }
                    }
                    IconButton(
                        onClick = onCopy,
                        modifier = Modifier.size(28.dp)
                    ) {
                        CopyIcon(copyCodeContentDescription)
                    }
                }
            }
            val trimmedCode = code.trimEnd()
            val codeTextStyle = MaterialTheme.typography.bodySmall.copy(
                fontFamily = FontFamily.Monospace
            )
            // Horizontal scroll gives the text unbounded width, so long lines scroll sideways
            // instead of wrapping. Top padding is 10dp without a header and 2dp under one.
            Text(
                text = trimmedCode,
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(innerScroll)
                    .padding(
                        start = 12.dp,
                        top = if (language.isNullOrBlank()) 10.dp else 2.dp,
                        end = 12.dp,
                        bottom = 12.dp
                    ),
                color = MaterialTheme.colorScheme.onSurface,
                style = codeTextStyle
            )
        }
    }
}

/**
 * Draws the header row and then each body row inside one horizontal scroll, so a wide table pans
 * as a whole.
 */
@Composable
private fun TableBlockView(
    table: MarkdownBlock.Table
) {
    val tableScroll = rememberScrollState()

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.70f)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(tableScroll)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            TableRowView(cells = table.headers, isHeader = true)
            table.rows.forEach { row ->
                TableRowView(cells = row, isHeader = false)
            }
        }
    }
}

/**
 * Each row lays out its own cells, each 96dp to 180dp wide depending on content. Cells line up in
 * columns only where their widths match across rows. Header cells are bold on a tinted background;
 * body cells are transparent.
 */
@Composable
private fun TableRowView(
    cells: List<String>,
    isHeader: Boolean
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        cells.forEach { cell ->
            val cellStyle = MaterialTheme.typography.bodySmall.copy(
                fontWeight = if (isHeader) FontWeight.Bold else FontWeight.Normal
            )
            val cellColor = if (isHeader) {
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.70f)
            } else {
                Color.Transparent
            }
            Text(
                text = cell,
                modifier = Modifier
                    .widthIn(min = 96.dp, max = 180.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(cellColor)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = cellStyle
            )
        }
    }
}

/**
 * Scans the normalized lines once with a shared index. Each branch handles one block kind, moves
 * index past the lines it consumed and continues. Branch order sets precedence: a fence beats
 * everything, a heading beats a table, and a divider such as "- - -" is taken before the
 * unordered-list rule can claim it.
 */
internal fun parseMarkdownBlocks(content: String): List<MarkdownBlock> {
    val normalizedContent = normalizeEscapedMarkdown(content)
    // Empty or whitespace-only input still yields one empty paragraph, so callers always get at
    // least one block.
    if (normalizedContent.isBlank()) return listOf(MarkdownBlock.Paragraph(""))

    val blocks = mutableListOf<MarkdownBlock>()
    // Lines keep their indentation here; each branch trims only as much as it needs.
    val lines = normalizedContent.replace("\r\n", "\n").split('\n')
    var index = 0

    // A line that starts another block ends the current paragraph.
    fun isSpecialLine(line: String): Boolean {
        // isTableStart reads the captured index, not line. This is correct only because the
        // function is called with lines[index]; passing any other line would test the wrong row.
        return line.trimStart().startsWith("```") ||
            headingRegex.matches(line) ||
            unorderedListRegex.matches(line) ||
            orderedListRegex.matches(line) ||
            quoteRegex.matches(line) ||
            dividerRegex.matches(line) ||
            isTableStart(lines, index)
    }

    while (index < lines.size) {
        val line = lines[index]
        val trimmedLine = line.trim()

        // Blank lines only separate blocks and produce none.
        if (trimmedLine.isEmpty()) {
            index++
            continue
        }

        if (line.trimStart().startsWith("```")) {
            // Text after the opening backticks becomes the language, so "```kotlin" gives "kotlin"
            // and a bare "```" gives null.
            val language = line.trimStart().removePrefix("```").trim().ifBlank { null }
            index++
            val codeLines = mutableListOf<String>()
            // An unclosed fence takes every remaining line as code. Lines are kept untrimmed so
            // indentation survives.
            while (index < lines.size && !lines[index].trimStart().startsWith("```")) {
                codeLines += lines[index]
                index++
            }
            // Skips the closing fence line; anything after its backticks is dropped.
            if (index < lines.size) index++
            blocks += MarkdownBlock.Code(language = language, code = codeLines.joinToString("\n"))
            continue
        }

        val headingMatch = headingRegex.matchEntire(line)
        if (headingMatch != null) {
            blocks += MarkdownBlock.Heading(
                level = headingMatch.groupValues[1].length,
                text = headingMatch.groupValues[2].trim()
            )
            index++
            continue
        }

        if (isTableStart(lines, index)) {
            val headers = splitTableLine(line)
            // Skips both the header and the separator line; isTableStart has already confirmed the
            // separator exists.
            index += 2
            val rows = mutableListOf<List<String>>()
            // Body rows run until a blank line, the end of input or a line without a pipe. A row
            // may hold a different number of cells than the header.
            while (index < lines.size && lines[index].trim().isNotEmpty() && lines[index].contains('|')) {
                rows += splitTableLine(lines[index])
                index++
            }
            blocks += MarkdownBlock.Table(headers = headers, rows = rows)
            continue
        }

        if (dividerRegex.matches(line)) {
            blocks += MarkdownBlock.Divider
            index++
            continue
        }

        if (quoteRegex.matches(line)) {
            val quoteLines = mutableListOf<String>()
            while (index < lines.size && quoteRegex.matches(lines[index])) {
                // Removes only one '>' and one following space, then trims. "> > x" becomes "> x",
                // so nested quotes stay inside the outer quote's text.
                quoteLines += quotePrefixRegex.replaceFirst(lines[index], "").trim()
                index++
            }
            blocks += MarkdownBlock.Quote(quoteLines.joinToString("\n"))
            continue
        }

        // Each item becomes its own Bullet block; consecutive items are not grouped, and their
        // indentation is lost.
        val unorderedMatch = unorderedListRegex.matchEntire(line)
        if (unorderedMatch != null) {
            blocks += MarkdownBlock.Bullet(
                marker = "•",
                text = unorderedMatch.groupValues[1].trim()
            )
            index++
            continue
        }

        // The marker keeps the original number but always ends with a dot: "3) step" shows "3." as
        // its marker.
        val orderedMatch = orderedListRegex.matchEntire(line)
        if (orderedMatch != null) {
            blocks += MarkdownBlock.Bullet(
                marker = "${orderedMatch.groupValues[1]}.",
                text = orderedMatch.groupValues[2].trim()
            )
            index++
            continue
        }

        // A paragraph collects the following lines until a blank line or a line that would start
        // another block. Line breaks inside it are kept as "\n".
        val paragraphLines = mutableListOf(line.trimEnd())
        index++
        while (index < lines.size && lines[index].trim().isNotEmpty() && !isSpecialLine(lines[index])) {
            paragraphLines += lines[index].trimEnd()
            index++
        }
        blocks += MarkdownBlock.Paragraph(paragraphLines.joinToString("\n"))
    }

    return blocks.ifEmpty { listOf(MarkdownBlock.Paragraph(normalizedContent)) }
}

/**
 * Removes a backslash placed before block syntax at the start of a line, so escaped Markdown
 * parses as Markdown: "\# Title" becomes "# Title", "1\. x" becomes "1. x" and "\---" becomes
 * "---". The last step unescapes "\*", "\_" and "\`" anywhere, so those asterisks and backticks
 * then take part in inline styling.
 */
private fun normalizeEscapedMarkdown(content: String): String {
    return content
        .replace("\r\n", "\n")
        .replace(Regex("(?m)^(\\s*)\\\\(#{1,6}\\s)"), "$1$2")
        .replace(Regex("(?m)^(\\s*)\\\\([-*+]\\s)"), "$1$2")
        .replace(Regex("(?m)^(\\s*\\d+)\\\\([.)]\\s)"), "$1$2")
        .replace(Regex("(?m)^(\\s*)\\\\(>)"), "$1$2")
        .replace(Regex("(?m)^(\\s*)\\\\(```)"), "$1$2")
        .replace(Regex("(?m)^(\\s*)\\\\([-*_]{3,}\\s*)$"), "$1$2")
        .replace(Regex("\\\\([*_`])"), "$1")
}

/**
 * A table starts at a line containing a pipe whose next line matches the separator. The last line
 * can never start a table.
 */
private fun isTableStart(lines: List<String>, index: Int): Boolean {
    if (index + 1 >= lines.size) return false
    return lines[index].contains('|') && tableSeparatorRegex.matches(lines[index + 1])
}

/**
 * Trims every leading and trailing pipe and drops empty cells, so "| a | | b |" gives ["a", "b"].
 */
private fun splitTableLine(line: String): List<String> {
    return line
        .trim()
        .trim('|')
        .split('|')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
}

/**
 * Scans raw left to right, testing at each position for a backtick, then "**", then "*", then "[".
 * A matched span appends its inner text under one style and jumps past the closing marker. An
 * unmatched or empty marker is appended as a literal and the scan moves on by one. Inner text is
 * not scanned again, so "`*x*`" shows "*x*" in monospace.
 */
private fun buildInlineMarkdown(
    raw: String,
    codeBackground: Color,
    linkColor: Color
): AnnotatedString {
    return buildAnnotatedString {
        var index = 0
        while (index < raw.length) {
            when {
                // In "``" the body is empty, so the first backtick is appended literally and the
                // scan resumes at the second.
                raw.startsWith("`", index) -> {
                    val end = raw.indexOf('`', startIndex = index + 1)
                    if (end > index + 1) {
                        pushStyle(
                            SpanStyle(
                                fontFamily = FontFamily.Monospace,
                                background = codeBackground
                            )
                        )
                        append(raw.substring(index + 1, end))
                        pop()
                        index = end + 1
                    } else {
                        append(raw[index])
                        index += 1
                    }
                }
                // Checked before the single '*', so "**x**" becomes bold instead of an empty
                // italic marker followed by text.
                raw.startsWith("**", index) -> {
                    val end = raw.indexOf("**", startIndex = index + 2)
                    if (end > index + 2) {
                        pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                        append(raw.substring(index + 2, end))
                        pop()
                        index = end + 2
                    } else {
                        append(raw[index])
                        index += 1
                    }
                }
                // Any two asterisks pair up, so "a * b * c" italicizes " b ", while a lone '*'
                // stays literal.
                raw.startsWith("*", index) -> {
                    val end = raw.indexOf('*', startIndex = index + 1)
                    if (end > index + 1) {
                        pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                        append(raw.substring(index + 1, end))
                        pop()
                        index = end + 1
                    } else {
                        append(raw[index])
                        index += 1
                    }
                }
                // Only the label is shown, in link style. The URL between "](" and ")" is skipped,
                // and no click target is attached.
                raw[index] == '[' -> {
                    val labelEnd = raw.indexOf("](", startIndex = index + 1)
                    val closeIndex = if (labelEnd > 0) raw.indexOf(')', startIndex = labelEnd + 2) else -1
                    // Both label and URL must be non-empty. "[](x)" and "[a]()" are appended
                    // literally, one character at a time.
                    if (labelEnd > index + 1 && closeIndex > labelEnd + 2) {
                        pushStyle(
                            SpanStyle(
                                color = linkColor,
                                fontWeight = FontWeight.Medium,
                                textDecoration = TextDecoration.Underline
                            )
                        )
                        append(raw.substring(index + 1, labelEnd))
                        pop()
                        index = closeIndex + 1
                    } else {
                        append(raw[index])
                        index += 1
                    }
                }
                else -> {
                    append(raw[index])
                    index += 1
                }
            }
        }
    }
}
