/*
 * Bundles the client id, names and admin role that RoomIdentityStore returns.
 */
package com.norletro.ai.chat

data class RoomIdentity(
    val clientId: String,
    val username: String,
    val nickname: String,
    val displayName: String,
    val admin: Boolean,
    val roleTitle: String
)
