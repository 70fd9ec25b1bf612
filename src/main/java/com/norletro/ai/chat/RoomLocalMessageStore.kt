/*
 * Keeps a per-client on-disk cache of room messages as one JSON file, plus a set of hidden message
 * ids in SharedPreferences. Saves write a temp file, move the current file to a backup and then
 * swap the temp file in, so a failed step can restore the backup. A revision counter shared by
 * saveMessages and clear drops saves that are older than the newest save or clear seen. Loads
 * parse the whole file, skip entries that fail to parse, and move an unparseable file aside so
 * later loads start empty.
 */
package com.norletro.ai.chat

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class RoomLocalMessageStore(context: Context, clientId: String) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("room_local_messages_$clientId", Context.MODE_PRIVATE)
    private val cacheDir = File(appContext.filesDir, "room_chat_cache")
    /**
     * The file name uses a SHA-256 prefix of the client id rather than the id itself, so any
     * characters in the id still give a valid file name.
     */
    private val messageFile = File(cacheDir, "messages_${stableKey(clientId)}.json")
    /**
     * This is the highest revision passed to saveMessages or clear; it is held only in memory, so
     * each new instance starts from zero.
     */
    private var latestRevision = 0L

    fun hasMessageCache(): Boolean {
        return messageFile.exists() && messageFile.length() > 0L
    }

    @Synchronized
    fun loadMessages(): List<RoomEnvelope> {
        if (!hasMessageCache()) return emptyList()
        return runCatching {
            val root = JSONObject(messageFile.readText(Charsets.UTF_8))
            val array = root.optJSONArray(KEY_MESSAGES) ?: JSONArray()
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // 单条消息解析失败时跳过，不影响其余缓存
                    runCatching { RoomEnvelope.fromJson(item.toString()) }.getOrNull()?.let(::add)
                }
            }
        }.getOrElse {
            // A file that is not valid JSON is renamed aside, so the next load reports no cache
            // instead of failing the same way again.
            quarantineCorruptCache()
            emptyList()
        }
    }

    @Synchronized
    fun saveMessages(messages: List<RoomEnvelope>, revision: Long) {
        // Equal revisions pass this check, so after clear(5) a save at revision 4 is dropped while
        // a save at revision 5 is written.
        if (revision < latestRevision) return
        latestRevision = revision
        cacheDir.mkdirs()
        val array = JSONArray()
        messages.forEach { array.put(it.toJson()) }
        val payload = JSONObject()
            .put(KEY_VERSION, CACHE_VERSION)
            .put(KEY_SAVED_AT, System.currentTimeMillis())
            .put(KEY_MESSAGES, array)
            .toString()
        val tmp = File(cacheDir, "${messageFile.name}.tmp")
        val bak = File(cacheDir, "${messageFile.name}.bak")
        runCatching {
            tmp.writeText(payload, Charsets.UTF_8)
            // The steps run in order: the old backup is removed, the current file becomes the
            // backup, and the temp file becomes the current file; a failure between them leaves
            // the backup available to the restore below.
            if (bak.exists() && !bak.delete()) throw IllegalStateException("无法清理聊天室缓存备份")
            if (messageFile.exists() && !messageFile.renameTo(bak)) throw IllegalStateException("无法备份聊天室缓存文件")
            if (!tmp.renameTo(messageFile)) {
                // rename 失败时退回到 copy+delete
                tmp.copyTo(messageFile, overwrite = true)
                tmp.delete()
            }
            // The backup is removed only once the new file is in place.
            runCatching { bak.delete() }
        }.onFailure {
            runCatching { tmp.delete() }
            // The backup is restored only when the main file is missing, so a swap that already
            // completed is not rolled back.
            if (!messageFile.exists() && bak.exists()) runCatching { bak.renameTo(messageFile) }
        }
    }

    fun loadHiddenIds(): Set<String> {
        // The copy means callers never hold the set instance that SharedPreferences returned.
        return prefs.getStringSet(KEY_HIDDEN_IDS, emptySet()).orEmpty().toSet()
    }

    fun addHiddenIds(ids: Collection<String>) {
        // Ids are trimmed and blank ones dropped, and duplicates collapse when they are merged
        // into the set.
        val clean = ids.map { it.trim() }.filter { it.isNotBlank() }
        if (clean.isEmpty()) return
        val current = loadHiddenIds().toMutableSet()
        current.addAll(clean)
        prefs.edit()
            .putStringSet(KEY_HIDDEN_IDS, current)
            .apply()
    }

    @Synchronized
    fun clear(revision: Long) {
        // This removes every key in this client's preferences file, including the hidden ids.
        prefs.edit().clear().apply()
        // Raising the revision rather than overwriting it means a delayed save with an older
        // revision cannot bring cleared messages back.
        latestRevision = maxOf(latestRevision, revision)
        runCatching { messageFile.delete() }
        runCatching { File(cacheDir, "${messageFile.name}.tmp").delete() }
        runCatching { File(cacheDir, "${messageFile.name}.bak").delete() }
    }

    private fun quarantineCorruptCache() {
        if (!messageFile.exists()) return
        cacheDir.mkdirs()
        // The millisecond suffix keeps an earlier quarantined file from being overwritten.
        val broken = File(cacheDir, "${messageFile.name}.corrupt.${System.currentTimeMillis()}")
        // If the rename fails, the file is deleted instead, so it is not parsed again.
        if (!messageFile.renameTo(broken)) {
            runCatching { messageFile.delete() }
        }
    }

    private fun RoomEnvelope.toJson(): JSONObject {
        return JSONObject()
            .put("type", type)
            .put("messageId", messageId)
            .put("clientId", clientId)
            .put("username", username)
            .put("nickname", nickname)
            .put("displayName", displayName)
            .put("roleTitle", roleTitle)
            .put("admin", admin)
            .put("text", text)
            .put("timestamp", timestamp)
            .put("onlineCount", onlineCount)
            .put("history", history)
            .put("error", error)
            .put("contentType", contentType)
            .put("imageBase64", "")
            .put("imageMimeType", imageMimeType)
            .put("imageFileName", imageFileName)
            .put("imageLocalPath", imageLocalPath)
            .put("imageSizeBytes", imageSizeBytes)
            .put("imageWidth", imageWidth)
            .put("imageHeight", imageHeight)
            .put("quoteMessageId", quoteMessageId)
            .put("quoteClientId", quoteClientId)
            .put("quoteDisplayName", quoteDisplayName)
            .put("quoteText", quoteText)
            .put("quoteContentType", quoteContentType)
            .put("recallMessageId", recallMessageId)
            .put("targetMessageIds", JSONArray(targetMessageIds))
            .put("recalled", recalled)
            .put("localOnly", localOnly)
    }

    private fun stableKey(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Only the first 12 of the 32 digest bytes are kept, giving 24 hex characters; masking
        // with 0xff turns each signed byte into 00 to ff.
        return digest.take(12).joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    }

    private companion object {
        private const val CACHE_VERSION = 1
        private const val KEY_VERSION = "version"
        private const val KEY_SAVED_AT = "saved_at"
        private const val KEY_MESSAGES = "messages"
        private const val KEY_HIDDEN_IDS = "hidden_ids"
    }
}
