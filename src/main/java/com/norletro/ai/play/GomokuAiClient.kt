/*
 * Asks the configured chat model for a Gomoku move, a chat reply, or both. The active provider is
 * turned into an ApiConfig whose system prompt is the provider's own prompt followed by fixed game
 * rules and an output schema. The config is then checked for a usable URL, model and key. The
 * current snapshot and recent finished games are serialized into one JSON user message, sent on
 * the IO dispatcher, and the raw answer is parsed into a GomokuAiDecision. readinessError runs the
 * same provider checks without building a prompt or sending a request.
 */
package com.norletro.ai.play

import com.norletro.ai.auth.CardScope
import com.norletro.ai.auth.CloudAuthStore
import com.norletro.ai.auth.NorleTroDefaults
import com.norletro.ai.data.ChatMessage
import com.norletro.ai.data.store.AppConfigData
import com.norletro.ai.model.AiProvider
import com.norletro.ai.network.ApiClient
import com.norletro.ai.network.ApiConfig

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class GomokuAiClient {
    /**
     * Returns null when the provider is ready, and also when the thrown exception has a blank or
     * missing message.
     */
    fun readinessError(configData: AppConfigData): String? = runCatching {
        val provider = configData.activeProvider ?: throw IOException("请先在设置页配置对话接口")
        ensureReady(provider.toGameConfig())
    }.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }

    /**
     * Provider, card, readiness and parse failures throw IOException. Network errors come from
     * whatever ApiClient.chat throws.
     */
    suspend fun decide(configData: AppConfigData, snapshot: GomokuSnapshot, history: List<GomokuSnapshot>, action: String, allowMove: Boolean, correction: String = ""): GomokuAiDecision = withContext(Dispatchers.IO) {
        val provider = configData.activeProvider ?: throw IOException("请先在设置页配置对话接口")
        val config = provider.toGameConfig()
        ensureReady(config)
        val prompt = buildPrompt(snapshot, history, action, allowMove, correction)
        parseDecision(ApiClient(config).chat(listOf(ChatMessage("user", prompt))))
    }

    private fun AiProvider.toGameConfig(): ApiConfig {
        // A blank provider system prompt falls back to a general companion persona, so the game
        // rules always follow some base prompt.
        val base = systemPrompt.trim().ifBlank {
            "你是一个以闲聊、情感陪伴、日常生活、娱乐、休闲、聊天和朋友式交流为核心的聊天伙伴。回复自然、生活化、暖心友好，优先关注用户的感受和当前话题。普通对话模式下你没有任何原生文件、设备、系统、剪贴板、知识库、APK 或自动化权限，不能声称已经读取、写入、修改、执行、打开、点击、截图、保存或分析本地项目。用户要求这类任务时，应提示需要切换工作模式并通过项目内置指令完成。"
        }
        // The field names and value ranges stated here (color, move.enabled/row/column,
        // reply.enabled/message) are exactly what parseDecision reads back.
        val mandatory = "你正在进行一场真实的15×15五子棋对局，同时可以与玩家交流。你必须读取完整棋盘、落子顺序、聊天和历史记忆。不得虚构已发生的落子或聊天。只有在允许落子时才能返回一个合法空交点。黑棋先行，任意横向、纵向或斜向连续五颗或以上同色棋子获胜。你必须只输出一个JSON对象，不得输出Markdown、代码围栏、思考过程或JSON以外文字。字段固定为color、move、reply。color只能是BLACK、WHITE或NONE。move格式为{\"enabled\":true或false,\"row\":0到14,\"column\":0到14}。reply格式为{\"enabled\":true或false,\"message\":\"内容\"}。不想回复时reply.enabled必须为false且message为空。"
        // Only the provider with id "default" goes through the card check and model normalization.
        // Other providers use selectedModel, or model when it is blank.
        val chatModel = if (id == "default") {
            // The built-in model is used only with a saved, unexpired text card.
            if (!CloudAuthStore.isCardUsable(CardScope.TEXT)) throw IOException("使用内置文字模型需要先验证卡密")
            NorleTroDefaults.normalizeTextModel(selectedModel.ifBlank { model })
        } else {
            selectedModel.ifBlank { model }
        }
        // The key falls back in order: apiKey, then customKey, then accessKey. The rules are
        // appended after a blank line.
        return ApiConfig(baseUrl, "", apiKey.ifBlank { customKey.ifBlank { accessKey } }, accessKey, secretKey, chatModel, "", "$base\n\n$mandatory", temperature, maxTokens, 120, 30000, 80, false)
    }

    private fun buildPrompt(snapshot: GomokuSnapshot, history: List<GomokuSnapshot>, action: String, allowMove: Boolean, correction: String): String {
        val board = JSONArray()
        for (row in 0 until snapshot.size) {
            val line = JSONArray()
            // Cells are stored row-major, so on a 15×15 board row 2, column 3 is index 2*15+3 =
            // 33. The board is re-emitted as nested row arrays.
            for (column in 0 until snapshot.size) line.put(snapshot.board[row * snapshot.size + column])
            board.put(line)
        }
        val moves = JSONArray()
        snapshot.moves.forEach { move ->
            moves.put(JSONObject().apply {
                put("order", move.order)
                put("actor", move.actor.name)
                put("stone", move.stone.name)
                put("row", move.row)
                put("column", move.column)
            })
        }
        val chat = JSONArray()
        // Only the 40 most recent chat messages are sent, which keeps the prompt bounded in long
        // games.
        snapshot.chat.takeLast(40).forEach { message ->
            chat.put(JSONObject().apply { put("actor", message.actor.name); put("text", message.text); put("time", message.createdAt) })
        }
        val memories = JSONArray()
        // Sends at most the first 10 history entries. Each is summarized by result, stones, move
        // count and its last 8 chat lines as "Actor:text" strings.
        history.take(10).forEach { old ->
            memories.put(JSONObject().apply {
                put("id", old.id); put("result", old.resultText); put("playerStone", old.playerStone.name); put("aiStone", old.aiStone.name)
                put("moves", old.moves.size); put("lastChat", JSONArray(old.chat.takeLast(8).map { "${it.actor.name}:${it.text}" }))
            })
        }
        return JSONObject().apply {
            put("action", action)
            put("allowMove", allowMove)
            put("correction", correction)
            put("boardSize", snapshot.size)
            put("boardEncoding", "0=EMPTY,1=BLACK,2=WHITE")
            put("board", board)
            put("moves", moves)
            put("chat", chat)
            put("playerStone", snapshot.playerStone.name)
            put("aiStone", snapshot.aiStone.name)
            put("currentTurn", snapshot.currentTurn.name)
            put("phase", snapshot.phase.name)
            put("chooser", snapshot.chooser.name)
            put("historyMemory", memories)
        }.toString()
    }

    private fun parseDecision(raw: String): GomokuAiDecision {
        // Strip reasoning blocks and code fences before extracting the JSON object.
        val cleaned = raw.replace(Regex("<\\s*(think|analysis|reasoning)[^>]*>[\\s\\S]*?</\\s*\\1\\s*>", RegexOption.IGNORE_CASE), "").replace("```json", "", ignoreCase = true).replace("```", "").trim()
        // Taking the span from the first '{' to the last '}' drops prose around the object but
        // keeps nested move/reply braces intact.
        val start = cleaned.indexOf('{'); val end = cleaned.lastIndexOf('}')
        if (start < 0 || end <= start) throw IOException("AI 未返回合法的棋局 JSON")
        val json = runCatching { JSONObject(cleaned.substring(start, end + 1)) }.getOrElse { throw IOException("AI 返回的棋局 JSON 无法解析", it) }
        // Any color other than BLACK or WHITE, including a missing one, becomes Empty.
        val color = when (json.optString("color").uppercase()) { "BLACK" -> GomokuStone.Black; "WHITE" -> GomokuStone.White; else -> GomokuStone.Empty }
        val move = json.optJSONObject("move") ?: JSONObject()
        val reply = json.optJSONObject("reply") ?: JSONObject()
        // Missing parts default to a disabled move at (-1, -1) and a disabled reply with an empty
        // message. Coordinates are not range-checked here.
        return GomokuAiDecision(color, move.optBoolean("enabled", false), move.optInt("row", -1), move.optInt("column", -1), reply.optBoolean("enabled", false), reply.optString("message").trim())
    }

    private fun ensureReady(config: ApiConfig) {
        if (config.baseUrl.isBlank()) throw IOException("请先填写接口地址")
        if (config.chatModel.isBlank()) throw IOException("请先选择 AI 模型")
        val keyless = listOf("localhost", "127.0.0.1", "0.0.0.0", ":11434", "ollama").any { config.baseUrl.contains(it, ignoreCase = true) }
        if (config.apiKey.isBlank() && !keyless) throw IOException("请先在设置页填写 API Key")
    }
}
