/*
 * Builds OkHttp clients that share one connection pool, retry and ping settings, changing only the
 * timeouts per caller.
 */
package com.norletro.ai.network

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

object NetworkClients {
    private val sharedPool = ConnectionPool(12, 5, TimeUnit.MINUTES)
    private val baseClient = OkHttpClient.Builder()
        .connectionPool(sharedPool)
        .retryOnConnectionFailure(true)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    fun client(timeoutSeconds: Int): OkHttpClient {
        // Clamped to 30..1800 seconds: 120 gives connect 90 with read and write 600, while 1000
        // gives connect 90 with read and write 1000.
        val base = timeoutSeconds.coerceIn(30, 1800).toLong()
        return baseClient.newBuilder()
            .connectTimeout(base.coerceAtMost(90), TimeUnit.SECONDS)
            .readTimeout(base.coerceAtLeast(600), TimeUnit.SECONDS)
            .writeTimeout(base.coerceAtLeast(600), TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .connectionPool(sharedPool)
            .retryOnConnectionFailure(true)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }
}
