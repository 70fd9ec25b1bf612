/*
 * Checks `parseMarkdownBlocks`, which turns reply text into a list of `MarkdownBlock` values that
 * are compared as a whole.
 */
package com.norletro.ai.screen.kit

import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownRendererTest {
    @Test
    fun replySplitsIntoItsBlocks() {
        val reply = """
            # Plan
            - first
            2. second

            ```kotlin
            val x = 1
            ```
            | name | size |
            |:-----|-----:|
            | a | 1 |
            > quoted
            ---
            plain a | b
            still plain
        """.trimIndent()
        // Unordered items get • as their marker, while ordered items keep their number. A fence is
        // split into its language and body, and the alignment row is dropped from the table. A
        // line with a pipe but no table separator stays a paragraph, joined to the next line with
        // a newline.
        assertEquals(
            listOf(
                MarkdownBlock.Heading(1, "Plan"),
                MarkdownBlock.Bullet("•", "first"),
                MarkdownBlock.Bullet("2.", "second"),
                MarkdownBlock.Code("kotlin", "val x = 1"),
                MarkdownBlock.Table(listOf("name", "size"), listOf(listOf("a", "1"))),
                MarkdownBlock.Quote("quoted"),
                MarkdownBlock.Divider,
                MarkdownBlock.Paragraph("plain a | b\nstill plain"),
            ),
            parseMarkdownBlocks(reply)
        )
    }

    @Test
    fun escapedMarkersAreReadAsMarkdown() {
        // Backslash-escaped markers are unescaped before parsing. So `\##` becomes a level-2
        // heading, `1\.` becomes an ordered item, and the escaped asterisks leave `**bold**` as
        // plain paragraph text.
        assertEquals(
            listOf(
                MarkdownBlock.Heading(2, "Title"),
                MarkdownBlock.Bullet("1.", "item"),
                MarkdownBlock.Paragraph("**bold**"),
            ),
            parseMarkdownBlocks("\\## Title\n1\\. item\n\\*\\*bold\\*\\*")
        )
    }
}
