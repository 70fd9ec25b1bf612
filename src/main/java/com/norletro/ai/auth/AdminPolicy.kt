/*
 * Decides whether a user is the administrator by comparing the trimmed username and nickname with
 * fixed constants, and turns that answer into the admin role title or an empty string.
 */
package com.norletro.ai.auth

object AdminPolicy {
    private const val AdminUsername = "示例管理"
    private const val AdminNickname = "示例管理"
    const val AdminRoleTitle = "管理员"

    fun isAdmin(
        username: String,
        nickname: String,
    ): Boolean {
        // Both values must match; only surrounding whitespace is ignored.
        return username.trim() == AdminUsername && nickname.trim() == AdminNickname
    }

    fun isAdmin(session: CloudUserSession?): Boolean {
        // A null session is never admin.
        session ?: return false
        return isAdmin(session.username, session.nickname)
    }

    fun roleTitle(
        username: String,
        nickname: String,
    ): String {
        return if (isAdmin(username, nickname)) AdminRoleTitle else ""
    }

    fun roleTitle(session: CloudUserSession?): String {
        return if (isAdmin(session)) AdminRoleTitle else ""
    }
}
