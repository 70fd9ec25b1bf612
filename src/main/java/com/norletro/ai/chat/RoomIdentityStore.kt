/*
 * Builds the local identity from the cloud user that CloudAuthStore loads and from a client id
 * kept in the private "room_identity" preferences, then writes all resolved values back there. The
 * client id is created once and reused. Names and admin role are recomputed on each call.
 */
package com.norletro.ai.chat

import android.content.Context
import com.norletro.ai.R
import com.norletro.ai.auth.AdminPolicy
import com.norletro.ai.auth.CloudAuthStore
import java.util.Locale
import java.util.UUID

class RoomIdentityStore(private val context: Context) {

    fun loadOrCreate(): RoomIdentity {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("room_identity", Context.MODE_PRIVATE)
        var clientId = prefs.getString(KEY_CLIENT_ID, "").orEmpty()
        // A blank or missing id gets a fresh random UUID, which the write below persists so later
        // calls reuse it.
        if (clientId.isBlank()) {
            clientId = UUID.randomUUID().toString()
        }
        val user = CloudAuthStore.loadUser(appContext)
        val username = user?.username.orEmpty().trim()
        val nickname = user?.nickname.orEmpty().trim()
        val admin = AdminPolicy.isAdmin(username, nickname)
        val roleTitle = AdminPolicy.roleTitle(username, nickname)
        // The nickname wins; a blank nickname with username "u1" gives "u1".
        var displayName = nickname.ifBlank { username }
        if (displayName.isBlank()) {
            // With neither name, the last four id characters, uppercased, fill the default label;
            // an id ending "a3f9" gives "A3F9".
            displayName = appContext.getString(
                R.string.room_default_user_name,
                clientId.takeLast(4).uppercase(Locale.ROOT)
            )
        }
        // apply() saves in the background, so the identity is returned without waiting for the
        // write.
        prefs.edit()
            .putString(KEY_CLIENT_ID, clientId)
            .putString(KEY_DISPLAY_NAME, displayName)
            .putString(KEY_USERNAME, username)
            .putString(KEY_NICKNAME, nickname)
            .putBoolean(KEY_IS_ADMIN, admin)
            .putString(KEY_ROLE_TITLE, roleTitle)
            .apply()
        return RoomIdentity(clientId, username, nickname, displayName, admin, roleTitle)
    }

    private companion object {
        const val KEY_CLIENT_ID = "client_id"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_USERNAME = "username"
        const val KEY_NICKNAME = "nickname"
        const val KEY_IS_ADMIN = "admin"
        const val KEY_ROLE_TITLE = "role_title"
    }
}
