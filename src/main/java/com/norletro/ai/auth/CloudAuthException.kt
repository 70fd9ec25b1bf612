/*
 * An IOException that carries a numeric status code with its message.
 */
package com.norletro.ai.auth

import java.io.IOException

class CloudAuthException(
    val statusCode: Int,
    override val message: String,
) : IOException(message)
