/*
 * Lists the four states a room connection can be in.
 */
package com.norletro.ai.chat

enum class RoomConnectionState {
    CONNECTING,
    RECONNECTING,
    CONNECTED,
    DISCONNECTED
}
