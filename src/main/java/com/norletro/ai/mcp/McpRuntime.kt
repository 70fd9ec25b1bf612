/*
 * Lazily builds one process-wide McpManager and its config store from the application context.
 */
package com.norletro.ai.mcp

import android.content.Context

object McpRuntime {
    @Volatile
    private var manager: McpManager? = null

    fun get(context: Context): McpManager {
        // Rechecking inside the lock stops racing threads from constructing two managers.
        return manager ?: synchronized(this) {
            manager ?: McpManager(context.applicationContext, McpConfigStore(context.applicationContext)).also {
                manager = it
            }
        }
    }
}
