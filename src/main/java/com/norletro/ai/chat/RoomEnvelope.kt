/*
 * Models one chat-room event (plain text, image, quote, recall or system notice) and builds it
 * from a JSON payload. fromJson reads each field by trying the camelCase key, then the snake_case
 * key (and for some fields an older key), then a default, so payloads in either naming style
 * decode to the same envelope. The derived flags below sort an envelope into a kind by checking
 * several fields, so callers do not have to repeat those checks.
 */
package com.norletro.ai.chat

import com.norletro.ai.auth.AdminPolicy
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class RoomEnvelope(
    val type: String = "chat",
    val messageId: String = "",
    val clientId: String = "",
    val username: String = "",
    val nickname: String = "",
    val displayName: String = "",
    val roleTitle: String = "",
    val admin: Boolean = false,
    val text: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val onlineCount: Int = 0,
    val history: Boolean = false,
    val error: String = "",
    val contentType: String = "text",
    val imageBase64: String = "",
    val imageMimeType: String = "",
    val imageFileName: String = "",
    val imageLocalPath: String = "",
    val imageSizeBytes: Long = 0L,
    val imageWidth: Int = 0,
    val imageHeight: Int = 0,
    val quoteMessageId: String = "",
    val quoteClientId: String = "",
    val quoteDisplayName: String = "",
    val quoteText: String = "",
    val quoteContentType: String = "text",
    val recallMessageId: String = "",
    val targetMessageIds: List<String> = emptyList(),
    val recalled: Boolean = false,
    val localOnly: Boolean = false
) {
    /**
     * True when any image signal is present; for example an envelope with type "chat" and only
     * imageFileName set still counts as an image.
     */
    val isImage: Boolean
        get() = type == "image" || contentType == "image" || imageBase64.isNotBlank() || imageLocalPath.isNotBlank() || imageFileName.isNotBlank()

    /**
     * Covers server system notices, recall notices and local-only events; localOnly on its own is
     * enough, whatever the type.
     */
    val isSystemNotice: Boolean
        get() = type == "system" || type == "recalled" || type == "local_system" || localOnly

    /**
     * Either a quoted id or quoted text is enough, so a quote can show its text even when the
     * original message id is unknown.
     */
    val hasQuote: Boolean
        get() = quoteMessageId.isNotBlank() || quoteText.isNotBlank()

    val isRecalledNotice: Boolean
        get() = type == "recalled" || recalled

    companion object {
        /**
         * Throws only when the text is not a valid JSON object; missing or mistyped keys fall back
         * to their defaults.
         */
        @Throws(JSONException::class)
        fun fromJson(text: String): RoomEnvelope {
            val json = JSONObject(text)
            // Captured once, so the default timestamp and the replacement for a non-positive one
            // are the same instant.
            val now = System.currentTimeMillis()
            val userName = json.optString("username", "")
            val nickName = json.optString("nickname", "")
            // An explicit "admin" value in the payload wins; the AdminPolicy result is used only
            // when that key is absent.
            val isAdmin = json.optBoolean("admin", AdminPolicy.isAdmin(userName, nickName))
            // When neither role key is present, admins get a fixed role title and everyone else
            // gets an empty one. A timestamp of 0 or less becomes now. A missing contentType
            // becomes "image" only when type is "image". targetMessageIds uses the camelCase array
            // if it exists and otherwise the snake_case one.
            return RoomEnvelope(
                type = json.optString("type", "chat"),
                messageId = json.optString("messageId", json.optString("id", "")),
                clientId = json.optString("clientId", json.optString("client_id", "")),
                username = userName,
                nickname = nickName,
                displayName = json.optString("displayName", json.optString("display_name", json.optString("name", ""))),
                roleTitle = json.optString("roleTitle", json.optString("role_title", if (isAdmin) "管理员" else "")),
                admin = isAdmin,
                text = json.optString("text", json.optString("message", "")),
                timestamp = json.optLong("timestamp", now).let { if (it > 0L) it else now },
                onlineCount = json.optInt("onlineCount", json.optInt("online_count", 0)),
                history = json.optBoolean("history", false),
                error = json.optString("error", ""),
                contentType = json.optString("contentType", json.optString("content_type", if (json.optString("type") == "image") "image" else "text")),
                imageBase64 = json.optString("imageBase64", json.optString("image_base64", "")),
                imageMimeType = json.optString("imageMimeType", json.optString("image_mime_type", "")),
                imageFileName = json.optString("imageFileName", json.optString("image_file_name", "")),
                imageLocalPath = json.optString("imageLocalPath", json.optString("image_local_path", "")),
                imageSizeBytes = json.optLong("imageSizeBytes", json.optLong("image_size_bytes", 0L)),
                imageWidth = json.optInt("imageWidth", json.optInt("image_width", 0)),
                imageHeight = json.optInt("imageHeight", json.optInt("image_height", 0)),
                quoteMessageId = json.optString("quoteMessageId", json.optString("quote_message_id", "")),
                quoteClientId = json.optString("quoteClientId", json.optString("quote_client_id", "")),
                quoteDisplayName = json.optString("quoteDisplayName", json.optString("quote_display_name", "")),
                quoteText = json.optString("quoteText", json.optString("quote_text", "")),
                quoteContentType = json.optString("quoteContentType", json.optString("quote_content_type", "text")),
                recallMessageId = json.optString("recallMessageId", json.optString("recall_message_id", "")),
                targetMessageIds = (json.optJSONArray("targetMessageIds") ?: json.optJSONArray("target_message_ids")).jsonStringList(),
                recalled = json.optBoolean("recalled", false),
                localOnly = json.optBoolean("localOnly", json.optBoolean("local_only", false))
            )
        }

        /**
         * A null array gives an empty list. Entries are trimmed, blanks are dropped and duplicates
         * are removed in first-seen order, so ["a", " a ", ""] becomes ["a"].
         */
        private fun JSONArray?.jsonStringList(): List<String> {
            if (this == null) return emptyList()
            val result = mutableListOf<String>()
            for (i in 0 until length()) {
                val value = optString(i, "").trim()
                if (value.isNotBlank()) result += value
            }
            return result.distinct()
        }
    }
}
