/*
 * IOException subtype with a message, so IOException handlers also catch it.
 */
package com.norletro.ai.mcp

import java.io.IOException

internal class McpProtocolException(message: String) : IOException(message)
