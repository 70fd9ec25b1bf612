/*
 * Suspends while a newly created CloudAuthClient logs out the session's user by its id.
 */
package com.norletro.ai

import com.norletro.ai.auth.CloudAuthClient
import com.norletro.ai.auth.CloudUserSession

/**
 * Logs the signed-in user out on the cloud service when the app is finished.
 */
internal suspend fun onDestroyCleanup(session: CloudUserSession) {
    CloudAuthClient().userLogout(session.userId)
}
