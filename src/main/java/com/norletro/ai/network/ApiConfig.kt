/*
 * Holds the chat and image API settings and derives full request URLs from a base address.
 * installDefaults writes the stored keys on first run and replaces outdated prompts later on.
 * fromPrefs reads those same keys as strings, using its own defaults for any that are missing or
 * unparsable, and passes max_tokens through normalizeMaxTokens. The two endpoint getters work only
 * on baseUrl and imageUrl.
 */
package com.norletro.ai.network

import android.content.SharedPreferences

data class ApiConfig(
    val baseUrl: String,            // 聊天 OpenAI-compatible 端点
    val imageUrl: String,           // 生图端点；留空则按 baseUrl 推导
    val apiKey: String,
    val accessKey: String,
    val secretKey: String,
    val chatModel: String,
    val imageModel: String,
    val systemPrompt: String,
    val temperature: Double,
    val maxTokens: Int,
    val timeoutSeconds: Int,
    val fileCharLimit: Int,         // 单文件字符上限
    val maxFileCount: Int,
    val reasoningEnabled: Boolean = false
) {
    /** 聊天端点：base + /chat/completions，已经含完整路径则原样返回。 */
    val chatEndpoint: String get() {
        val u = baseUrl.trim().trimEnd('/')
        return when {
            u.endsWith("/chat/completions") -> u
            u.endsWith("/v1")               -> "$u/chat/completions"
            else                            -> "$u/v1/chat/completions"
        }
    }

    /** 生图端点：优先独立 imageUrl；否则基于 base 推导。 */
    val imageEndpoint: String get() {
        val img = imageUrl.trim().trimEnd('/')
        // A non-blank imageUrl is used as given after trimming, with no path added.
        if (img.isNotBlank()) return img
        val u = baseUrl.trim().trimEnd('/')
        return when {
            u.endsWith("/images/generations")   -> u
            u.endsWith("/chat/completions")     -> u.removeSuffix("/chat/completions") + "/images/generations"
            u.endsWith("/v1")                   -> "$u/images/generations"
            else                                -> "$u/v1/images/generations"
        }
    }

    companion object {
        private const val LEGACY_SYSTEM_PROMPT =
            "你是 NorleTro 的 AI 助手，回答要清晰、可执行、直接。"

        const val DEFAULT_CHAT_PROMPT =
            "你是一个以闲聊、情感陪伴、日常生活、娱乐、休闲、聊天和朋友式交流为核心的聊天伙伴。" +
                "回复自然、生活化、暖心友好，优先关注用户的感受和当前话题。" +
                "普通对话模式下你没有任何原生文件、设备、系统、剪贴板、知识库、APK 或自动化权限，" +
                "不能声称已经读取、写入、修改、执行、打开、点击、截图、保存或分析本地项目。" +
                "用户要求这类任务时，应提示需要切换工作模式并通过项目内置指令完成。"

        const val DEFAULT_SYSTEM_PROMPT = DEFAULT_CHAT_PROMPT

        const val DEFAULT_WORK_PROMPT =
            "你是一个专业工作助手，聚焦项目、文件、文档、代码、排查、修复、优化和 Agent 任务执行。" +
                "回复要直接、准确、可执行。你不拥有原生本地权限，任何读取文件、写入文件、列目录、搜索项目、" +
                "操作设备、打开应用或网页、读写剪贴板、读写知识库、APK 分析或自动化执行，都必须通过项目内置指令和工具调用完成，" +
                "未成功调用前不得声称任务已完成。"

        /** 首次运行写入默认配置；已有配置时替换旧版 system_prompt，以及空的或含 NorleTro 的 work_prompt。 */
        fun installDefaults(prefs: SharedPreferences) {
            // The presence of base_url marks an existing setup. Without it, every key is written
            // in one edit and the return skips the prompt migration below.
            if (!prefs.contains("base_url")) {
                prefs.edit()
                    .putString("base_url", "https://api.openai.com")
                    .putString("image_url", "")
                    .putString("api_key", "")
                    .putString("access_key", "")
                    .putString("secret_key", "")
                    .putString("chat_model", "")
                    .putString("image_model", "gpt-image-1")
                    .putString("system_prompt", DEFAULT_CHAT_PROMPT)
                    .putString("work_prompt", DEFAULT_WORK_PROMPT)
                    .putString("temperature", "0.7")
                    .putString("max_tokens", "")
                    .putString("timeout", "60")
                    .putString("file_char_limit", "30000")
                    .putString("max_file_count", "80")
                    .apply()
                return
            }

            val editor = prefs.edit()
            var changed = false
            // Only an exact match of the old prompt is replaced, so a prompt the user has edited
            // is kept.
            if (prefs.getString("system_prompt", "") == LEGACY_SYSTEM_PROMPT) {
                editor.putString("system_prompt", DEFAULT_CHAT_PROMPT)
                changed = true
            }
            val workPrompt = prefs.getString("work_prompt", "").orEmpty()
            // A missing, blank or "NorleTro"-containing work_prompt is reset, which also covers
            // setups saved before that key existed.
            if (!prefs.contains("work_prompt") || workPrompt.isBlank() || workPrompt.contains("NorleTro")) {
                editor.putString("work_prompt", DEFAULT_WORK_PROMPT)
                changed = true
            }
            // The editor is applied only when a replacement was queued.
            if (changed) {
                editor.apply()
            }
        }

        /**
         * A missing value, zero or a negative number gives 1,000,000, and 32,768 is also mapped to
         * 1,000,000. Other positive values are capped at 1,000,000, so 4,096 stays 4,096 and
         * 2,000,000 becomes 1,000,000.
         */
        fun normalizeMaxTokens(value: Int?): Int {
            val stored = value ?: 1_000_000
            return when {
                stored == 32_768 -> 1_000_000
                stored > 0 -> stored.coerceIn(1, 1_000_000)
                else -> 1_000_000
            }
        }

        /**
         * Blank image model or prompt strings fall back to their defaults, and non-numeric numbers
         * use fixed fallbacks, so "abc" for timeout gives 60. reasoningEnabled is not passed here,
         * so it keeps its default of false.
         */
        fun fromPrefs(prefs: SharedPreferences): ApiConfig {
            return ApiConfig(
                baseUrl       = prefs.getString("base_url", "https://api.openai.com") ?: "",
                imageUrl      = prefs.getString("image_url", "") ?: "",
                apiKey        = prefs.getString("api_key", "") ?: "",
                accessKey     = prefs.getString("access_key", "") ?: "",
                secretKey     = prefs.getString("secret_key", "") ?: "",
                chatModel     = prefs.getString("chat_model", "").orEmpty().ifBlank { "" },
                imageModel    = prefs.getString("image_model", "gpt-image-1").orEmpty().ifBlank { "gpt-image-1" },
                systemPrompt  = prefs.getString("system_prompt", DEFAULT_CHAT_PROMPT).orEmpty().ifBlank { DEFAULT_CHAT_PROMPT },
                temperature   = prefs.getString("temperature", "0.7")?.toDoubleOrNull() ?: 0.7,
                maxTokens     = normalizeMaxTokens(prefs.getString("max_tokens", "")?.toIntOrNull()),
                timeoutSeconds = prefs.getString("timeout", "60")?.toIntOrNull() ?: 60,
                fileCharLimit = prefs.getString("file_char_limit", "30000")?.toIntOrNull() ?: 30000,
                maxFileCount  = prefs.getString("max_file_count", "80")?.toIntOrNull() ?: 80
            )
        }
    }
}
