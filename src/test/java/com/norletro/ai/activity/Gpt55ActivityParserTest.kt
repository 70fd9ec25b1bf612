/*
 * Checks Gpt55ActivityParser on its line-based key and value text. It covers a complete enabled
 * config, a disabled one with empty fields, and an enabled one missing a field, which must throw
 * IOException.
 */
package com.norletro.ai.activity

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Gpt55ActivityParserTest {
    @Test
    fun enabledConfigWithAllFields() {
        val config = Gpt55ActivityParser.parse(
            "是否启用：是\n弹窗内容：限时体验 GPT-5.5\n第二行\n接口地址：https://api.example/v1\n密钥：sk-abc\n模型：gpt-5.5"
        )
        assertTrue(config.enabled)
        // The content keeps every line up to the next key, joined with a newline.
        assertEquals("限时体验 GPT-5.5\n第二行", config.content)
        assertEquals("https://api.example/v1", config.baseUrl)
        assertEquals("sk-abc", config.apiKey)
        assertEquals("gpt-5.5", config.model)
    }

    @Test
    fun disabledConfigMayLeaveFieldsEmpty() {
        // Accepts an ASCII colon and text wrapped in HTML tags.
        val config = Gpt55ActivityParser.parse("<p>是否启用:否</p>")
        assertFalse(config.enabled)
        assertEquals("", config.baseUrl)
    }

    @Test
    fun enabledConfigMissingARequiredFieldIsRefused() {
        val error = assertThrows(IOException::class.java) {
            Gpt55ActivityParser.parse("是否启用：是\n弹窗内容：活动\n接口地址：https://api.example/v1\n模型：gpt-5.5")
        }
        // The message names the missing field, here the key.
        assertEquals("缺少密钥", error.message)
    }
}
