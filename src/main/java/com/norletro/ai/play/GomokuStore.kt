/*
 * Stores the current Gomoku game and a bounded history as one JSON archive under a single
 * SharedPreferences key. load returns an empty GomokuArchive when the value is missing or cannot
 * be decoded. saveCurrent and archiveFinished each rewrite the whole archive with apply.
 * archiveFinished returns the trimmed history so the caller can pass it back on the next save.
 */
package com.norletro.ai.play

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json

/**
 * 五子棋与历史战绩持久化。
 *
 * 历史只保留有限局数和有限聊天，不会无限增长。
 */
class GomokuStore(context: Context) {

    private val preferences = context.getSharedPreferences("norletro_gomoku", Context.MODE_PRIVATE)
    // 宽松 JSON 策略：字段新增和旧字段缺省都可安全恢复。
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // 读取完整归档；任何旧版本或局部坏数据都必须降级为空状态，不能阻止入口打开。
    fun load(): GomokuArchive {
        // orEmpty turns a missing key into an empty string, so a missing or whitespace-only value
        // both return an empty archive.
        val raw = preferences.getString(KEY_ARCHIVE, null).orEmpty()
        if (raw.isBlank()) return GomokuArchive()
        return runCatching { json.decodeFromString<GomokuArchive>(raw) }
            .getOrDefault(GomokuArchive())
    }

    // 保存当前对局和历史，历史按更新时间倒序截断。
    fun saveCurrent(snapshot: GomokuSnapshot, history: List<GomokuSnapshot>) {
        val archive = GomokuArchive(
            current = snapshot,
            history = history
                .sortedByDescending { it.updatedAt }
                .take(MAX_HISTORY),
        )
        preferences.edit()
            .putString(KEY_ARCHIVE, json.encodeToString(GomokuArchive.serializer(), archive))
            .apply()
    }

    // 结束当前对局后调用：把截断聊天后的对局写入 current 并并入历史，一次写入整个归档。
    fun archiveFinished(snapshot: GomokuSnapshot, history: List<GomokuSnapshot>): List<GomokuSnapshot> {
        // 战绩只保留最近的聊天记录。
        val archivedSnapshot = snapshot.copy(chat = snapshot.chat.takeLast(MAX_CHAT_PER_GAME))
        // Filtering by id first means re-archiving the same game replaces its entry instead of
        // duplicating it. With 30 older entries and a new id, 31 are sorted and the oldest is
        // dropped.
        val nextHistory = (listOf(archivedSnapshot) + history.filter { entry -> entry.id != archivedSnapshot.id })
            .sortedByDescending { entry -> entry.updatedAt }
            .take(MAX_HISTORY)
        val archive = GomokuArchive(current = archivedSnapshot, history = nextHistory)
        preferences.edit()
            .putString(KEY_ARCHIVE, json.encodeToString(GomokuArchive.serializer(), archive))
            .apply()
        return nextHistory
    }

    // 清理本地私有数据，同步写入。
    fun clear() {
        // commit writes synchronously, unlike the apply used by both save methods.
        preferences.edit().clear().commit()
    }

    companion object {
        // 单一归档键承载当前局和历史。
        private const val KEY_ARCHIVE = "gomoku_archive"
        // 最多保存的历史局数。
        internal const val MAX_HISTORY = 30
        // 每局最多保存 80 条聊天。
        internal const val MAX_CHAT_PER_GAME = 80
    }
}
