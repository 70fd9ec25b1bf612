/*
 * Default Chinese error texts; callers may override each one through the constructor.
 */
package com.norletro.ai.data.network

data class OpenAiErrorMessages(
    val apiKeyRequired: String = "请先填写 API Key",
    val modelRequired: String = "请先选择或输入模型",
    val emptyResponse: String = "模型没有返回有效内容",
)
