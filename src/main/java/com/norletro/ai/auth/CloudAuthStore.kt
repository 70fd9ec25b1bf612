/*
 * Persists the cloud login session and the two card sessions as JSON files. The user record is
 * kept both in app-private storage and in a shared external folder; cards are kept only in the
 * shared folder. Loading prefers the private copy and fills it in from the shared one. Saving
 * fills blank fields from the stored record of the same account. Card validity comes from parsing
 * the stored expiry text as one of several timestamp formats or as an epoch number.
 */
package com.norletro.ai.auth

import android.annotation.SuppressLint
import android.content.Context
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

private const val CloudUserFileName = "login_success.json"
private const val CloudTextCardFileName = "card_auth.json"
private const val CloudDrawingCardFileName = "drawing_card_auth.json"

object CloudAuthStore {
    @SuppressLint("HardwareIds")
    fun machineCode(context: Context): String {
        // When ANDROID_ID is blank, the fallback is built from the current time, so each call can
        // return a different value.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        return androidId.ifBlank { "android-${System.currentTimeMillis()}" }
    }

    /**
     * With a context the private file wins, and a record found only in the shared folder is copied
     * into private storage so later loads find it there. Without a context only the shared copy is
     * read, and that copy has an empty password.
     */
    fun loadUser(context: Context? = null): CloudUserSession? {
        context?.let {
            val internal = readUser(internalFile(it, CloudUserFileName))
            if (internal != null) return internal
            val external = readUser(externalFile(CloudUserFileName))
            if (external != null) writeInternal(it, CloudUserFileName, userJson(external))
            return external
        }
        return readUser(externalFile(CloudUserFileName))
    }

    fun saveUser(session: CloudUserSession, context: Context? = null) {
        // This load may itself copy the shared record into private storage before the merge.
        val old = loadUser(context)
        // The old record supplies fallbacks only for the same account: an equal userId, or an
        // equal non-blank username. For example, a new session with a blank password but the same
        // username keeps the stored password.
        val oldForCurrent = old?.takeIf { it.userId == session.userId || (it.username.isNotBlank() && it.username == session.username) }
        val next = session.copy(
            username = session.username.ifBlank { oldForCurrent?.username.orEmpty() },
            password = session.password.ifBlank { oldForCurrent?.password.orEmpty() },
            machineCode = session.machineCode.ifBlank { oldForCurrent?.machineCode.orEmpty() },
            loginAt = session.loginAt.takeIf { it > 0L } ?: oldForCurrent?.loginAt ?: System.currentTimeMillis()
        )
        val json = userJson(next)
        // Private write errors are swallowed, but writeExternal throws. A failed shared write
        // therefore reaches the caller after the private copy is already written.
        context?.let { writeInternal(it, CloudUserFileName, json) }
        // The shared folder is readable by other apps, so its copy keeps no password.
        writeExternal(CloudUserFileName, userJson(next.copy(password = "")))
    }

    fun clearUser(context: Context? = null) {
        // Deletion errors are swallowed, so clearing works when the files are absent.
        context?.let { runCatching { internalFile(it, CloudUserFileName).delete() } }
        runCatching { externalFile(CloudUserFileName).delete() }
    }

    /**
     * Unreadable JSON and a blank card number both give null.
     */
    fun loadCard(scope: CardScope = CardScope.TEXT): CloudCardSession? {
        val file = externalFile(cardFileName(scope))
        if (!file.exists()) return null
        return runCatching {
            val json = JSONObject(file.readText())
            CloudCardSession(
                cardNo = json.optString("card_no"),
                expiresAt = json.optString("expires_at"),
                machineCode = json.optString("machine_code"),
                savedAt = json.optLong("saved_at"),
            )
        }.getOrNull()?.takeIf { it.cardNo.isNotBlank() }
    }

    /**
     * Each scope writes its own file, so saving one scope never replaces the other scope's card.
     */
    fun saveCard(scope: CardScope, session: CloudCardSession) {
        val json = JSONObject()
            .put("card_no", session.cardNo)
            .put("expires_at", session.expiresAt)
            .put("machine_code", session.machineCode)
            .put("saved_at", session.savedAt)
            .put("scope", scope.name.lowercase(Locale.US))
        writeExternal(cardFileName(scope), json)
    }

    fun saveCard(session: CloudCardSession) {
        saveCard(CardScope.TEXT, session)
    }

    fun clearCard(scope: CardScope = CardScope.TEXT) {
        runCatching { externalFile(cardFileName(scope)).delete() }
    }

    /**
     * A blank or unparseable expiry counts as usable, because isExpired returns false when
     * parseTime gives null.
     */
    fun isCardUsable(scope: CardScope = CardScope.TEXT): Boolean {
        val session = loadCard(scope) ?: return false
        return !isExpired(session.expiresAt)
    }

    /**
     * The expired check runs first, then a blank expiry gets the no-limit label, and any other
     * value is shown as stored. A missing card gives the unverified label.
     */
    fun cardExpireText(scope: CardScope = CardScope.TEXT): String {
        return loadCard(scope)?.let {
            when {
                isExpired(it.expiresAt) -> "已到期"
                it.expiresAt.isBlank() -> "长期有效"
                else -> it.expiresAt
            }
        } ?: "未验证"
    }

    /**
     * The input is trimmed before comparison. With no card stored under the opposite scope, the
     * comparison is against null and gives false.
     */
    fun belongsToOtherScope(scope: CardScope, cardNo: String): Boolean {
        val other = loadCard(if (scope == CardScope.TEXT) CardScope.DRAWING else CardScope.TEXT)
        return other?.cardNo == cardNo.trim()
    }

    fun isExpired(value: String): Boolean {
        val time = parseTime(value) ?: return false
        // An expiry equal to the current time already counts as expired.
        return time <= System.currentTimeMillis()
    }

    private fun cardFileName(scope: CardScope): String = if (scope == CardScope.TEXT) CloudTextCardFileName else CloudDrawingCardFileName

    private fun readUser(file: File): CloudUserSession? {
        if (!file.exists()) return null
        return runCatching {
            val json = JSONObject(file.readText())
            CloudUserSession(
                userId = json.optString("user_id"),
                username = json.optString("username"),
                nickname = json.optString("nickname"),
                vipLevel = json.optInt("vip_level"),
                vipExpireAt = json.optString("vip_expire_at"),
                balance = json.optDouble("balance", 0.0),
                machineCode = json.optString("machine_code"),
                loginAt = json.optLong("login_at"),
                lastLoginIp = json.optString("last_login_ip"),
                createdAt = json.optString("created_at"),
                password = json.optString("password"),
            )
        }.getOrNull()?.takeIf { it.userId.isNotBlank() || (it.username.isNotBlank() && it.password.isNotBlank()) }
    }

    /**
     * Includes the password; saveUser blanks it before the shared write.
     */
    private fun userJson(session: CloudUserSession): JSONObject =
        JSONObject()
            .put("user_id", session.userId)
            .put("username", session.username)
            .put("password", session.password)
            .put("nickname", session.nickname)
            .put("vip_level", session.vipLevel)
            .put("vip_expire_at", session.vipExpireAt)
            .put("balance", session.balance)
            .put("machine_code", session.machineCode)
            .put("login_at", session.loginAt)
            .put("last_login_ip", session.lastLoginIp)
            .put("created_at", session.createdAt)

    private fun writeInternal(context: Context, name: String, json: JSONObject) {
        // Written with two-space indentation; any I/O error is dropped.
        runCatching { internalFile(context, name).writeText(json.toString(2)) }
    }

    private fun writeExternal(name: String, json: JSONObject) {
        runCatching {
            val dir = externalFolder()
            // Creates the shared folder on the first save.
            if (!dir.exists()) dir.mkdirs()
            externalFile(name).writeText(json.toString(2))
        }.onFailure {
            // Turns any shared-folder write error into an IllegalStateException that carries the
            // original message.
            throw IllegalStateException("卡密缓存写入失败：${it.message.orEmpty()}")
        }
    }

    private fun internalFile(context: Context, name: String): File = File(context.filesDir, name)

    private fun externalFile(name: String): File = File(externalFolder(), name)

    @Suppress("DEPRECATION")
    private fun externalFolder(): File = File(Environment.getExternalStorageDirectory(), "NorleTro")

    private fun parseTime(value: String): Long? {
        val raw = value.trim()
        if (raw.isBlank()) return null
        // Order matters. SimpleDateFormat.parse(String) ignores trailing text, so the bare date
        // pattern comes last; otherwise it would accept full timestamps and drop their time part.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
        )
        patterns.forEach { pattern ->
            val time = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    // Patterns with a literal 'Z' have no offset field, so UTC is set here. The
                    // XXX patterns read the offset from the text, and the rest use the device's
                    // default zone.
                    if (pattern.contains("'Z'")) timeZone = TimeZone.getTimeZone("UTC")
                }.parse(raw)?.time
            }.getOrNull()
            if (time != null) return time
        }
        // Text that matches no pattern and is not a whole number gives null. For example,
        // "1234567890" becomes 1234567890000 ms, while values of 10^12 and above are kept as
        // millis. Zero and negatives also pass through unchanged, so "0" counts as already
        // expired.
        val numeric = raw.toLongOrNull() ?: return null
        // Positive values below 10^12 are epoch seconds; convert them to millis.
        return if (numeric in 1..999_999_999_999L) numeric * 1000L else numeric
    }
}
