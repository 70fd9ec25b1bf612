package com.norletro.ai.auth

/**
 * A signed-in cloud user as the server describes it; password is kept only for auto-login.
 */
data class CloudUserSession(
    val userId: String,
    val username: String,
    val nickname: String,
    val vipLevel: Int,
    val vipExpireAt: String,
    val balance: Double,
    val machineCode: String,
    val loginAt: Long,
    val lastLoginIp: String,
    val createdAt: String,
    val password: String = "",
)
