/*
 * Talks to a remote licensing service over HTTP for account login, registration, recharge,
 * heartbeats, device and IP unbinding, password changes and card-key logins, and turns its JSON
 * replies into session and result objects. Every public call switches to the IO dispatcher, builds
 * a URL from the base address plus "/open/v1", sends a JSON body through post or a query string
 * through get, and passes the reply to execute. Execute checks the HTTP status and any success
 * code found in the reply, then returns the inner data object. Small mapper extensions read that
 * object, trying several spellings for each key. One in-memory cookie jar is shared by all calls
 * on an instance, so cookies set by one reply go out with later requests.
 */
package com.norletro.ai.auth

import com.norletro.ai.network.NetworkClients
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Each instance owns its own HTTP client and cookie store, so cookies from one instance are never
 * sent by another.
 */
class CloudAuthClient(
    private val baseUrl: String = "https://api.xxauth.com",
    private val appId: String = "YOUR_APP_ID",
) {
    private val mediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Cookies live only as long as this object; nothing here writes them anywhere else.
     */
    private val cookieJar = CloudAuthCookieJar()
    /**
     * Built from a base client through newBuilder, so the cookie jar is attached only to this
     * derived client.
     */
    private val client = NetworkClients.client(20).newBuilder()
        .cookieJar(cookieJar)
        .build()

    suspend fun userLogin(username: String, password: String, machineCode: String): CloudUserSession = withContext(Dispatchers.IO) {
        val data = post(
            "/user/login",
            JSONObject()
                .put("username", username)
                .put("password", password)
                .put("machine_code", machineCode)
        )
        // toUserSession never fills the password, so it is copied in from the argument; the login
        // time is taken when the reply arrives.
        data.toUserSession(username, machineCode, System.currentTimeMillis()).copy(password = password)
    }

    suspend fun userRegister(
        username: String,
        password: String,
        nickname: String,
        email: String,
        machineCode: String,
    ): CloudUserSession = withContext(Dispatchers.IO) {
        val data = post(
            "/user/register",
            JSONObject()
                .put("username", username)
                .put("password", password)
                .apply {
                    // Blank optional fields are left out of the body entirely rather than sent as
                    // empty strings.
                    if (machineCode.isNotBlank()) put("machine_code", machineCode)
                    if (nickname.isNotBlank()) put("nickname", nickname)
                    if (email.isNotBlank()) put("email", email)
                },
        )
        // The nickname passed in is used when the reply has no nickname or a blank one.
        data.toUserSession(username, machineCode, System.currentTimeMillis(), nickname).copy(password = password)
    }

    suspend fun userInfo(userId: String, machineCode: String, loginAt: Long): CloudUserSession = withContext(Dispatchers.IO) {
        val data = get("/user/info", mapOf("user_id" to userId))
        // An empty username fallback is passed because none is given here. The id is read from
        // user_id, then userId, then id, and the argument is kept when all are missing or blank.
        data.toUserSession("", machineCode, loginAt).copy(userId = data.optString("user_id", data.optString("userId", data.optString("id", userId))).ifBlank { userId })
    }

    suspend fun userRecharge(userId: String, cardNo: String): CloudUserOperationResult = withContext(Dispatchers.IO) {
        val data = post(
            "/user/recharge",
            JSONObject()
                .put("user_id", userId)
                .put("card_no", cardNo),
        )
        data.toOperationResult("充值成功")
    }

    suspend fun userHeartbeat(userId: String, machineCode: String): Boolean = withContext(Dispatchers.IO) {
        val data = post(
            "/user/heartbeat",
            JSONObject()
                .put("user_id", userId)
                .apply { if (machineCode.isNotBlank()) put("machine_code", machineCode) },
        )
        // A reply without a "valid" field counts as valid; failures signalled by an error code
        // have already thrown inside execute.
        data.optBoolean("valid", true)
    }

    suspend fun userLogout(userId: String): Unit = withContext(Dispatchers.IO) {
        // A blank id skips the network call and returns at once.
        if (userId.isBlank()) return@withContext
        post("/user/logout", JSONObject().put("user_id", userId))
    }

    suspend fun userUnbindDevice(userId: String, password: String): CloudUserOperationResult = withContext(Dispatchers.IO) {
        val data = post(
            "/user/unbind-device",
            JSONObject()
                .put("user_id", userId)
                .put("password", password),
        )
        data.toOperationResult("机器码解绑成功")
    }

    suspend fun userUnbindIp(userId: String, password: String): CloudUserOperationResult = withContext(Dispatchers.IO) {
        val data = post(
            "/user/unbind-ip",
            JSONObject()
                .put("user_id", userId)
                .put("password", password),
        )
        data.toOperationResult("IP 解绑成功")
    }

    /**
     * Returns the unwrapped data object as is, without mapping it to a result type.
     */
    suspend fun userChangePassword(userId: String, oldPassword: String, newPassword: String): JSONObject = withContext(Dispatchers.IO) {
        post(
            "/user/change-password",
            JSONObject()
                .put("user_id", userId)
                .put("old_password", oldPassword)
                .put("new_password", newPassword),
        )
    }

    suspend fun cardLogin(cardNo: String, machineCode: String): CloudCardSession = withContext(Dispatchers.IO) {
        // The timestamp is in whole seconds as a string, so 12345678 ms becomes "12345";
        // machine_code is left out when blank.
        val data = post(
            "/card/login",
            JSONObject()
                .put("card_no", cardNo)
                .put("timestamp", (System.currentTimeMillis() / 1000).toString())
                .apply { if (machineCode.isNotBlank()) put("machine_code", machineCode) },
        )
        // The card number and bound machine code fall back to the values sent when the reply lacks
        // them.
        CloudCardSession(
            cardNo = data.optString("card_no", data.optString("cardNo", cardNo)),
            expiresAt = data.expireText(),
            machineCode = data.optString("bound_machine_code", data.optString("boundMachineCode", machineCode)).ifBlank { machineCode },
            savedAt = System.currentTimeMillis(),
        )
    }

    suspend fun cardHeartbeat(cardNo: String, machineCode: String): CloudCardSession = withContext(Dispatchers.IO) {
        val data = post(
            "/card/heartbeat",
            JSONObject()
                .put("card_no", cardNo)
                .apply { if (machineCode.isNotBlank()) put("machine_code", machineCode) },
        )
        // An explicit "valid": false becomes an IOException, while a missing field is treated as
        // valid.
        if (!data.optBoolean("valid", true)) throw IOException("卡密不可用")
        // Unlike cardLogin, this always uses the card number passed in and does not read it from
        // the reply.
        CloudCardSession(
            cardNo = cardNo,
            expiresAt = data.expireText(),
            machineCode = data.optString("bound_machine_code", data.optString("boundMachineCode", machineCode)).ifBlank { machineCode },
            savedAt = System.currentTimeMillis(),
        )
    }

    /**
     * This helper blocks; callers reach it only from inside withContext(Dispatchers.IO).
     */
    private fun get(path: String, query: Map<String, String> = emptyMap()): JSONObject {
        val request = requestBuilder(buildOpenUrl(path, query)).get().build()
        return execute(request)
    }

    /**
     * Sends the object's JSON text with the UTF-8 JSON media type; like get, it blocks.
     */
    private fun post(path: String, body: JSONObject): JSONObject {
        val request = requestBuilder(buildOpenUrl(path))
            .post(body.toString().toRequestBody(mediaType))
            .build()
        return execute(request)
    }

    /**
     * Turns one HTTP exchange into the payload object or an exception. The HTTP status is checked
     * before the JSON shape, so an error reply with any body, or none, becomes a
     * CloudAuthException carrying the status code. On a 2xx reply the body must be a JSON object,
     * and an application code is then looked for in it and in every nested object.
     */
    private fun execute(request: Request): JSONObject {
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val root = parseJson(raw)
            val rootObject = root as? JSONObject
            if (!response.isSuccessful) {
                // A 404 on any card path gets a fixed "card not found" message instead of the
                // server's text.
                if (response.code == 404 && request.url.encodedPath.contains("/card/")) {
                    throw CloudAuthException(response.code, "卡密验证失败：卡密不存在")
                }
                val message = readableMessage(root, raw, "请求失败")
                throw CloudAuthException(response.code, "HTTP ${response.code}: $message")
            }
            // A 2xx reply that is blank, malformed or a top-level array ends here with an
            // IOException.
            if (rootObject == null) throw IOException("云授权返回不是合法 JSON")
            val pairs = collectObjects(rootObject)
            // Keys are tried in outerCodeKeys order, each one across all collected objects, so a
            // "code" anywhere wins over a "status" at the root. For example,
            // {"code":200,"data":{...}} yields "200".
            val code = firstByKeys(pairs, outerCodeKeys)
            // A missing code is accepted, but a present one must be 0, 200, success or true. A
            // non-numeric code such as "fail" is reported with code -1.
            if (code.isNotBlank() && !isSuccessCode(code)) {
                throw CloudAuthException(
                    code.toIntOrNull() ?: -1,
                    readableMessage(rootObject, raw, "云授权验证失败"),
                )
            }
            // Only the root's direct keys are searched for a data wrapper; when none of them holds
            // an object, the root itself is the payload.
            return firstDataObject(rootObject) ?: rootObject
        }
    }

    /**
     * Returns null for a blank or unparsable body. Otherwise it returns whatever top-level value
     * the text holds: an object, an array or a plain value.
     */
    private fun parseJson(raw: String): Any? {
        val text = raw.trim()
        if (text.isBlank()) return null
        return runCatching { JSONTokener(text).nextValue() }.getOrNull()
    }

    /**
     * Walks the value depth-first in pre-order: the root object comes first, then nested objects
     * in the order its keys iterate, descending through arrays. Scalars add nothing.
     */
    private fun collectObjects(value: Any?): List<JSONObject> {
        val result = ArrayList<JSONObject>()
        fun visit(item: Any?) {
            when (item) {
                is JSONObject -> {
                    result.add(item)
                    val keys = item.keys()
                    while (keys.hasNext()) {
                        visit(item.opt(keys.next()))
                    }
                }
                is JSONArray -> {
                    for (index in 0 until item.length()) {
                        visit(item.opt(index))
                    }
                }
            }
        }
        visit(value)
        return result
    }

    // First non-blank value under any of the keys, matched case-insensitively with '-' and '_' treated alike.
    private fun firstByKeys(objects: List<JSONObject>, keys: List<String>): String {
        for (key in keys) {
            for (json in objects) {
                for (realKey in json.keys().asSequence().filter { it.equals(key, ignoreCase = true) || it.replace("-", "_").equals(key.replace("-", "_"), ignoreCase = true) }) {
                    val value = json.opt(realKey).valueText()
                    // Nested objects and arrays give empty text and are skipped, as is the literal
                    // string "null".
                    if (value.isNotBlank() && !value.equals("null", ignoreCase = true)) return value
                }
            }
        }
        return ""
    }

    /**
     * Only strings, numbers and booleans have a text form here; everything else, including JSON
     * null, becomes "".
     */
    private fun Any?.valueText(): String = when (this) {
        is String -> this
        is Number -> this.toString()
        is Boolean -> this.toString()
        else -> ""
    }.trim()

    private fun firstDataObject(root: JSONObject): JSONObject? {
        for (key in dataKeys) {
            val value = root.opt(key)
            if (value is JSONObject) return value
        }
        return null
    }

    /**
     * Prefers a message field found anywhere in the parsed reply, in messageKeys order. Without
     * one it uses the first 180 characters of the raw body, and the fallback only when the body is
     * blank.
     */
    private fun readableMessage(root: Any?, raw: String, fallback: String): String {
        return root
            ?.let { firstByKeys(collectObjects(it), messageKeys) }
            ?.takeIf { it.isNotBlank() }
            ?: raw.take(180).ifBlank { fallback }
    }

    /**
     * Digits are compared exactly, so "00" or "0.0" count as failure, while the words match
     * regardless of case.
     */
    private fun isSuccessCode(raw: String): Boolean {
        val value = raw.trim()
        return value == "0" || value == "200" || value.equals("success", ignoreCase = true) || value.equals("true", ignoreCase = true)
    }

    /**
     * A base ending in "/" loses the slash, so path "/user/info" with user_id "a b" becomes
     * ".../open/v1/user/info?user_id=a+b".
     */
    private fun buildOpenUrl(path: String, query: Map<String, String> = emptyMap()): String {
        return "${normalizedBaseUrl()}/open/v1${path}${querySuffix(query)}"
    }

    /**
     * Entries with blank values are dropped, and keys and values are form-encoded so spaces become
     * "+". An empty result adds no "?".
     */
    private fun querySuffix(query: Map<String, String>): String {
        val suffix = query
            .filterValues { it.isNotBlank() }
            .entries
            .joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
        return if (suffix.isBlank()) "" else "?$suffix"
    }

    // The app id is sent under every header name the service may look for.
    private fun requestBuilder(url: String): Request.Builder {
        return Request.Builder()
            .url(url)
            .header("app_id", appId)
            .header("appId", appId)
            .header("appid", appId)
            .header("application_id", appId)
            .header("software_id", appId)
            .header("App-Id", appId)
            .header("AppId", appId)
            .header("X-App-Id", appId)
            .header("X-AppId", appId)
            .header("X-Application-Id", appId)
            .header("X-Software-Id", appId)
            .header("Accept", "application/json")
    }

    /**
     * Each field is read from its snake_case key, then its camelCase key, then a fallback. For
     * username, nickname and machine code, a blank value in the reply also falls back to the
     * argument. userId has no fallback and may end up empty.
     */
    private fun JSONObject.toUserSession(
        usernameFallback: String,
        machineCode: String,
        loginAt: Long,
        nicknameFallback: String = "",
    ): CloudUserSession {
        return CloudUserSession(
            userId = optString("user_id", optString("userId", optString("id", optString("sub")))).trim(),
            username = optString("username", usernameFallback).trim().ifBlank { usernameFallback },
            nickname = optString("nickname", nicknameFallback).trim().ifBlank { nicknameFallback },
            vipLevel = optInt("vip_level", optInt("vipLevel", 0)),
            vipExpireAt = expireText(),
            balance = optDouble("balance", 0.0),
            machineCode = optString("machine_code", optString("machineCode", machineCode)).ifBlank { machineCode },
            loginAt = loginAt,
            lastLoginIp = optString("last_login_ip", optString("lastLoginIp")),
            createdAt = optString("created_at", optString("createdAt")),
        )
    }

    private fun JSONObject.toOperationResult(defaultMessage: String): CloudUserOperationResult {
        // balance stays null when the key is absent, so callers can tell "not reported" from zero.
        // The message falls back to the default text when message and msg are both missing or
        // blank.
        return CloudUserOperationResult(
            message = optString("message", optString("msg", defaultMessage)).ifBlank { defaultMessage },
            addedHours = optInt("added_hours", optInt("addedHours", 0)),
            deductedFeeCent = optInt("deducted_fee_cent", optInt("deductedFeeCent", 0)),
            deductedHours = optInt("deducted_hours", optInt("deductedHours", 0)),
            balance = if (has("balance")) optDouble("balance", 0.0) else null,
            vipExpireAt = optString("vip_expire_at", optString("vipExpireAt", optString("new_vip_expire_at", optString("newVipExpireAt")))),
        )
    }

    /**
     * Takes the first present key in the order expires_at, expire_at, expired_at, end_time,
     * vip_expire_at, vipExpireAt, and gives "" when none is present.
     */
    private fun JSONObject.expireText(): String {
        return optString(
            "expires_at",
            optString(
                "expire_at",
                optString(
                    "expired_at",
                    optString("end_time", optString("vip_expire_at", optString("vipExpireAt"))),
                ),
            ),
        )
    }

    /**
     * Surrounding spaces and any trailing slashes are removed, so joining with "/open/v1" never
     * doubles the slash.
     */
    private fun normalizedBaseUrl(): String = baseUrl.trim().trimEnd('/')

    /**
     * Uses form encoding, not path encoding; it is applied only to query keys and values.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Keeps cookies in memory, grouped by request host rather than by cookie domain.
     */
    private class CloudAuthCookieJar : CookieJar {
        private val store = mutableMapOf<String, MutableList<Cookie>>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            if (cookies.isEmpty()) return
            val hostCookies = store.getOrPut(url.host) { mutableListOf() }
            // An incoming cookie replaces any stored one with the same name, domain and path, so
            // repeated Set-Cookie headers do not pile up.
            hostCookies.removeAll { old ->
                cookies.any { incoming ->
                    incoming.name == old.name && incoming.domain == old.domain && incoming.path == old.path
                }
            }
            hostCookies += cookies
        }

        // The host's stored list is replaced by the filtered one. Expired cookies, and any that do
        // not match this URL, are therefore removed from the store, not just left out of this
        // request.
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            val hostCookies = store[url.host].orEmpty()
                .filter { it.expiresAt > now && it.matches(url) }
                .toMutableList()
            store[url.host] = hostCookies
            return hostCookies
        }
    }

    companion object {
        /**
         * List order is priority order: earlier names are searched first across the whole reply.
         */
        private val outerCodeKeys = listOf("code", "status", "errcode", "error_code", "errorCode")
        private val dataKeys = listOf("data", "result", "payload", "body")
        private val messageKeys = listOf(
            "message",
            "msg",
            "error_description",
            "errorDescription",
            "error",
            "error_msg",
            "errorMsg",
            "reason",
            "detail",
        )
    }
}
