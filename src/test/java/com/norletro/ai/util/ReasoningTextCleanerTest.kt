/*
 * Checks how ReasoningTextCleaner.split separates <think> reasoning from the answer content, for
 * closed blocks, unclosed blocks and a half-written tag.
 */
package com.norletro.ai.util

import org.junit.Assert.assertEquals
import org.junit.Test

class ReasoningTextCleanerTest {
    @Test
    fun closedThinkBlockIsSplitFromTheAnswer() {
        val split = ReasoningTextCleaner.split("<think>weigh the options</think>The answer is 4.", includeIncompleteReasoning = false)
        assertEquals("The answer is 4.", split.content)
        assertEquals("weigh the options", split.reasoning)
    }

    @Test
    fun unfinishedThinkBlockNeverReachesTheContent() {
        val text = "Intro <think>still thinking"
        // Text after an unclosed tag becomes reasoning only when includeIncompleteReasoning is
        // true. Either way the content stops before the tag and is trimmed to "Intro".
        assertEquals(ReasoningTextCleaner.Split("Intro", "still thinking"), ReasoningTextCleaner.split(text, true))
        assertEquals(ReasoningTextCleaner.Split("Intro", ""), ReasoningTextCleaner.split(text, false))
        // A partial opening tag at the end is withheld from the content too.
        assertEquals("Intro", ReasoningTextCleaner.split("Intro <thin", true).content)
    }
}
