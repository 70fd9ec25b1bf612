/*
 * Holds one card's number, expiry text, machine code and save time.
 */
package com.norletro.ai.auth

data class CloudCardSession(
    val cardNo: String,
    val expiresAt: String,
    val machineCode: String,
    val savedAt: Long,
)
