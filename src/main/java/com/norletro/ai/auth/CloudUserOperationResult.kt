package com.norletro.ai.auth

/**
 * Result of an account operation (recharge, unbind); balance is null when the server sends none.
 */
data class CloudUserOperationResult(
    val message: String,
    val addedHours: Int,
    val deductedFeeCent: Int,
    val deductedHours: Int,
    val balance: Double?,
    val vipExpireAt: String,
)
