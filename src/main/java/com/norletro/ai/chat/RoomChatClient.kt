/*
 * Keeps a line-delimited JSON chat-room connection over TCP to the IPv4 addresses of one host. It
 * queues outbound chat, image, recall, clear-history and presence messages until they can be
 * written. connect starts a daemon thread running runConnectionLoop, which opens a socket, sends a
 * hello, then reads and dispatches envelopes, retrying with a growing delay when the link drops. A
 * single-thread executor drains the pending queue through sendRaw. The two threads share the
 * socket and writer under sendLock, the queue and its keys under pendingLock, and atomic flags
 * that gate every step.
 */
package com.norletro.ai.chat

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

/**
 * Callbacks run on whichever thread triggers them. Envelopes and most errors arrive on the
 * connection thread, while state changes can also come from the sender thread or from the caller
 * of disconnect.
 */
class RoomChatClient(
    private val host: String,
    private val port: Int,
    private val identity: RoomIdentity,
    initialPageVisible: Boolean,
    private val onStateChanged: (RoomConnectionState) -> Unit,
    private val onEnvelope: (RoomEnvelope) -> Unit,
    private val onError: (String) -> Unit
) {
    /**
     * True from connect until disconnect. Every public send method refuses while it is false, and
     * the connection loop exits once it clears.
     */
    private val active = AtomicBoolean(false)
    /**
     * Set only after the hello has been written and cleared before each reconnect, so queued
     * messages are never flushed ahead of the hello.
     */
    private val connected = AtomicBoolean(false)
    /**
     * Set by disconnect so that failures raised while tearing down produce no onError call and no
     * reconnect request.
     */
    private val stopping = AtomicBoolean(false)
    /**
     * Marks a socket closed on purpose by requestReconnect, so the read failure that follows in
     * serveSocket is not reported as an error.
     */
    private val reconnectRequested = AtomicBoolean(false)
    /**
     * Allows at most one flush task to be queued or running on the executor at a time.
     */
    private val flushing = AtomicBoolean(false)
    /**
     * Updated even while inactive, so every hello reports the most recent page visibility.
     */
    private val latestPageVisible = AtomicBoolean(initialPageVisible)
    /**
     * Guards socket and writer as a pair, so a write never sees one of them replaced without the
     * other.
     */
    private val sendLock = Any()
    private val pendingLock = Any()
    /**
     * Must change only together with pendingKeys under pendingLock; pendingKeys holds the
     * dedupeKey of each queued message whose key is not blank.
     */
    private val pendingMessages = LinkedBlockingDeque<PendingRoomMessage>()
    private val pendingKeys = LinkedHashSet<String>()
    /**
     * One sender thread keeps queued messages in order and prevents them from racing each other.
     */
    private val outboundExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "NorleTroRoomChatSender-${identity.clientId.takeLast(6)}").apply {
            isDaemon = true
        }
    }

    @Volatile
    private var workerThread: Thread? = null

    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var writer: BufferedWriter? = null

    @Volatile
    private var lastState: RoomConnectionState? = null

    /**
     * A second call while already active is a no-op, so only one connection thread runs at a time.
     */
    fun connect() {
        if (!active.compareAndSet(false, true)) return
        stopping.set(false)
        reconnectRequested.set(false)
        workerThread = Thread {
            runConnectionLoop()
        }.apply {
            name = "NorleTroRoomChatClient-${identity.clientId.takeLast(6)}"
            isDaemon = true
            start()
        }
    }

    fun isActive(): Boolean {
        return active.get()
    }

    /**
     * stopping is set first so the failure paths triggered by closing stay silent. A leave message
     * is attempted only while a connection is up.
     */
    fun disconnect(sendLeave: Boolean = true) {
        stopping.set(true)
        active.set(false)
        if (sendLeave && connected.get()) {
            sendLeaveThenClose()
        } else {
            // Closing the socket is what ends a blocking readLine in serveSocket, because
            // interrupting a thread does not unblock a plain socket read.
            closeSocket()
        }
        workerThread?.interrupt()
        // After this call the executor rejects new tasks; scheduleFlush catches that rejection.
        outboundExecutor.shutdownNow()
        connected.set(false)
        // The connection loop also emits DISCONNECTED when it exits, and emitState drops the
        // repeat.
        emitState(RoomConnectionState.DISCONNECTED)
    }

    /**
     * A true result means the message was queued, not delivered. Text that is empty after trimming
     * is refused and nothing is queued.
     */
    fun sendChat(messageId: String, text: String, timestamp: Long, quote: RoomQuote? = null): Boolean {
        val clean = text.trim()
        if (clean.isBlank() || !active.get()) return false
        queuePending(PendingRoomMessage.chat(messageId, clean, timestamp, quote), first = false)
        scheduleFlush()
        return true
    }

    fun sendImage(payload: RoomImagePayload): Boolean {
        if (payload.base64.isBlank() || !active.get()) return false
        queuePending(PendingRoomMessage.image(payload), first = false)
        scheduleFlush()
        return true
    }

    /**
     * Every clear request shares one dedupe key, so a second call while one is still queued is
     * dropped even though it returns true.
     */
    fun clearHistory(): Boolean {
        if (!active.get()) return false
        queuePending(PendingRoomMessage.clearHistory(System.currentTimeMillis()), first = false)
        scheduleFlush()
        return true
    }

    /**
     * Ids are trimmed, blanks dropped and duplicates removed; for example [" a ", "a", ""] becomes
     * ["a"].
     */
    fun recallMessages(messageIds: List<String>): Boolean {
        val cleanIds = messageIds.mapNotNull { it.trim().takeIf(String::isNotBlank) }.distinct()
        if (cleanIds.isEmpty() || !active.get()) return false
        queuePending(PendingRoomMessage.recall(cleanIds, System.currentTimeMillis()), first = false)
        scheduleFlush()
        return true
    }

    /**
     * Queuing a presence removes any presence still waiting, so only the newest visibility goes
     * out.
     */
    fun sendPagePresence(visible: Boolean): Boolean {
        latestPageVisible.set(visible)
        if (!active.get()) return false
        queuePending(
            PendingRoomMessage.presence(
                type = if (visible) "page_join" else "page_leave",
                timestamp = System.currentTimeMillis()
            ),
            first = false
        )
        scheduleFlush()
        return true
    }

    /**
     * While disconnected this returns early and messages simply wait; runConnectionLoop calls it
     * again after each successful connect.
     */
    private fun scheduleFlush() {
        if (!active.get() || stopping.get() || !connected.get()) return
        if (!flushing.compareAndSet(false, true)) return
        val submitted = runCatching {
            outboundExecutor.execute {
                try {
                    if (!active.get() || stopping.get() || !connected.get()) return@execute
                    if (!flushPendingMessages()) {
                        requestReconnect()
                    }
                } finally {
                    flushing.set(false)
                    // Messages queued while the flag was still set had their own scheduleFlush
                    // return at the compareAndSet, so this re-check picks them up.
                    if (active.get() && !stopping.get() && connected.get() && hasPendingMessages()) {
                        scheduleFlush()
                    }
                }
            }
        }
        // If execute throws, for example after disconnect shut the executor down, the flag is
        // cleared so later calls are not blocked for good.
        if (submitted.isFailure) {
            flushing.set(false)
        }
    }

    /**
     * retryCount counts consecutive failures and is reset after each successful connect; it picks
     * both the state label and the wait before the next attempt.
     */
    private fun runConnectionLoop() {
        var retryCount = 0
        while (active.get()) {
            connected.set(false)
            reconnectRequested.set(false)
            emitState(if (retryCount == 0) RoomConnectionState.CONNECTING else RoomConnectionState.RECONNECTING)
            val connectedSocket = runCatching {
                openConnectedSocket()
            }.getOrElse { error ->
                if (active.get() && !stopping.get()) {
                    onError(buildConnectionError(error, retryCount + 1))
                }
                null
            }
            if (connectedSocket == null) {
                retryCount += 1
                waitBeforeRetry(retryCount)
                continue
            }

            retryCount = 0
            // Sends anything queued while the link was down.
            scheduleFlush()
            runCatching {
                serveSocket(connectedSocket)
            }.onFailure { error ->
                if (active.get() && !stopping.get() && !reconnectRequested.get() && !isExpectedSocketClose(error)) {
                    onError(buildRuntimeError(error))
                }
            }

            connected.set(false)
            // Closes only if the fields still point at this socket, so a socket already cleared by
            // requestReconnect or disconnect is left alone.
            closeSocketIfCurrent(connectedSocket)
            // After a dropped session retryCount becomes 1, so the next attempt waits 2000 ms.
            if (active.get() && !stopping.get()) {
                retryCount += 1
                emitState(RoomConnectionState.RECONNECTING)
                waitBeforeRetry(retryCount)
            }
        }
        connected.set(false)
        closeSocket()
        emitState(RoomConnectionState.DISCONNECTED)
    }

    /**
     * Addresses are tried in order, and the first that connects within 8000 ms and accepts the
     * hello wins. A read timeout of 0 makes reads block until data, end of stream or close.
     */
    private fun openConnectedSocket(): Socket {
        var lastError: Throwable? = null
        for (address in resolveIpv4Addresses()) {
            val candidate = Socket()
            try {
                candidate.keepAlive = true
                candidate.tcpNoDelay = true
                candidate.soTimeout = 0
                candidate.connect(InetSocketAddress(address, port), 8000)
                // Published before sendHello because sendRaw reads the socket and writer from
                // these fields.
                synchronized(sendLock) {
                    socket = candidate
                    writer = BufferedWriter(OutputStreamWriter(candidate.getOutputStream(), Charsets.UTF_8))
                }
                sendHello()
                connected.set(true)
                reconnectRequested.set(false)
                emitState(RoomConnectionState.CONNECTED)
                return candidate
            } catch (error: Throwable) {
                lastError = error
                runCatching { candidate.close() }
                // Clears the fields only if they still refer to this failed candidate.
                synchronized(sendLock) {
                    if (socket === candidate) {
                        socket = null
                    }
                    if (socket == null) {
                        writer = null
                    }
                }
                connected.set(false)
            }
        }
        throw lastError ?: IllegalStateException("未解析到可用的 IPv4 地址：$host")
    }

    /**
     * Each line is one JSON envelope, and blank or unparseable lines are skipped. The method
     * returns normally at end of stream, after which the loop reconnects.
     */
    private fun serveSocket(currentSocket: Socket) {
        val reader = BufferedReader(InputStreamReader(currentSocket.getInputStream(), Charsets.UTF_8))
        reader.use {
            while (active.get() && !currentSocket.isClosed) {
                val line = it.readLine() ?: break
                if (line.isBlank()) {
                    continue
                }
                val envelope = runCatching { RoomEnvelope.fromJson(line) }.getOrNull() ?: continue
                when (envelope.type) {
                    "ping" -> if (!sendPong()) {
                        break
                    }
                    "error" -> if (envelope.error.isNotBlank()) {
                        onError(envelope.error)
                    }
                    else -> onEnvelope(envelope)
                }
            }
        }
    }

    /**
     * getAllByName may also return IPv6 addresses, which are filtered out. Having none left throws
     * and counts as a failed attempt.
     */
    private fun resolveIpv4Addresses(): List<Inet4Address> {
        return InetAddress.getAllByName(host)
            .filterIsInstance<Inet4Address>()
            .ifEmpty {
                throw IllegalStateException("未解析到可用的 IPv4 地址：$host")
            }
    }

    private fun sendHello() {
        val payload = identityJson("hello")
            .put("timestamp", System.currentTimeMillis())
            .put("pageVisible", latestPageVisible.get())
            .toString()
        sendRaw(payload)
    }

    private fun sendPong(): Boolean {
        return runCatching {
            val payload = identityJson("pong")
                .put("timestamp", System.currentTimeMillis())
                .toString()
            sendRaw(payload)
        }.onFailure {
            requestReconnect()
        }.isSuccess
    }

    /**
     * The head is only peeked, and it is removed after a successful send, wherever it then stands
     * (a newer presence or a full queue may have taken it out already). A failed message stays
     * first and is retried on the next connection, keeping the order. A false result makes the
     * caller request a reconnect.
     */
    private fun flushPendingMessages(): Boolean {
        while (active.get() && connected.get()) {
            // The head is peeked under pendingLock but sent outside it, so queuePending can run
            // during a slow write.
            val message = synchronized(pendingLock) {
                pendingMessages.peekFirst()
            } ?: return true
            if (trySendMessage(message)) {
                synchronized(pendingLock) {
                    // Removal matches by data-class equality, not by reference.
                    if (pendingMessages.removeFirstOccurrence(message)) pendingKeys.remove(message.dedupeKey)
                }
                continue
            }
            return false
        }
        return true
    }

    /**
     * Any exception, including having no socket, turns into false and leaves the message queued.
     */
    private fun trySendMessage(message: PendingRoomMessage): Boolean {
        return runCatching {
            sendRaw(message.toJson(identity))
            true
        }.getOrDefault(false)
    }

    /**
     * Rules run in order: a presence first evicts queued presences, then a message whose key is
     * already queued is dropped, then the oldest entries are removed until the queue is below
     * MAX_PENDING_MESSAGES. With `first` the message goes to the head instead of the tail.
     */
    private fun queuePending(message: PendingRoomMessage, first: Boolean) {
        synchronized(pendingLock) {
            if (message.isPresence()) {
                val iterator = pendingMessages.iterator()
                while (iterator.hasNext()) {
                    val existing = iterator.next()
                    if (existing.isPresence()) {
                        iterator.remove()
                        pendingKeys.remove(existing.dedupeKey)
                    }
                }
            }
            if (message.dedupeKey.isNotBlank() && pendingKeys.contains(message.dedupeKey)) {
                return
            }
            while (pendingMessages.size >= MAX_PENDING_MESSAGES) {
                pendingMessages.pollFirst()?.let { pendingKeys.remove(it.dedupeKey) }
            }
            if (first) {
                pendingMessages.offerFirst(message)
            } else {
                pendingMessages.offerLast(message)
            }
            if (message.dedupeKey.isNotBlank()) {
                pendingKeys.add(message.dedupeKey)
            }
        }
    }

    private fun hasPendingMessages(): Boolean {
        return synchronized(pendingLock) {
            pendingMessages.isNotEmpty()
        }
    }

    /**
     * Closing the socket makes the blocked readLine in serveSocket fail, which sends the
     * connection loop into its reconnect path.
     */
    private fun requestReconnect() {
        if (!active.get() || stopping.get()) return
        reconnectRequested.set(true)
        connected.set(false)
        closeSocket()
        emitState(RoomConnectionState.RECONNECTING)
    }

    /**
     * Consecutive duplicate states are dropped, so listeners see only transitions.
     */
    private fun emitState(state: RoomConnectionState) {
        if (lastState == state) return
        lastState = state
        onStateChanged(state)
    }

    /**
     * attempt is the 1-based number of consecutive failed connects.
     */
    private fun buildConnectionError(error: Throwable, attempt: Int): String {
        val reason = when {
            error is SocketTimeoutException -> "连接超时"
            isExpectedSocketClose(error) -> "连接被关闭"
            error.message.orEmpty().isNotBlank() -> error.message.orEmpty()
            else -> error.javaClass.simpleName
        }
        return "聊天室连接失败，第${attempt}次重试中：$reason"
    }

    private fun buildRuntimeError(error: Throwable): String {
        val reason = when {
            error is SocketTimeoutException -> "连接超时"
            isExpectedSocketClose(error) -> "连接已断开"
            error.message.orEmpty().isNotBlank() -> error.message.orEmpty()
            else -> error.javaClass.simpleName
        }
        return "聊天室连接已断开，正在重新连接：$reason"
    }

    /**
     * Only a SocketException counts, matched on its lowercased message; the Locale.ROOT lowercase
     * keeps matching independent of the device locale.
     */
    private fun isExpectedSocketClose(error: Throwable): Boolean {
        val message = error.message.orEmpty().lowercase(Locale.ROOT)
        return error is SocketException && (
            message.contains("socket closed") ||
                message.contains("broken pipe") ||
                message.contains("connection reset") ||
                message.contains("closed") ||
                message.contains("abort")
            )
    }

    private fun waitBeforeRetry(retryCount: Int) {
        // Retry 1 waits 2000 ms, retry 3 waits 4000 ms, and retry 5 or more waits 6000 ms.
        val delayMs = (1000L + retryCount.coerceAtMost(5) * 1000L).coerceAtMost(6000L)
        var waited = 0L
        // Sleeping in 250 ms steps lets disconnect end the wait within about one step. An
        // interrupt is swallowed, and the loop ends only through active.
        while (active.get() && waited < delayMs) {
            val step = minOf(250L, delayMs - waited)
            runCatching { Thread.sleep(step) }
            waited += step
        }
    }

    private fun closeSocket() {
        synchronized(sendLock) {
            runCatching { writer?.close() }
            runCatching { socket?.close() }
            writer = null
            socket = null
        }
    }

    private fun closeSocketIfCurrent(target: Socket) {
        synchronized(sendLock) {
            if (socket !== target) {
                return
            }
            runCatching { writer?.close() }
            runCatching { target.close() }
            writer = null
            socket = null
        }
    }

    /**
     * A failed leave is ignored, and the socket is closed either way.
     */
    private fun sendLeaveThenClose() {
        val payload = identityJson("leave")
            .put("timestamp", System.currentTimeMillis())
            .toString()
        runCatching { sendRaw(payload) }
        closeSocket()
    }

    /**
     * Writes one newline-terminated message and flushes it immediately. Holding sendLock keeps the
     * hello, pong, queued and leave writes from interleaving.
     */
    private fun sendRaw(text: String) {
        synchronized(sendLock) {
            val targetSocket = socket ?: throw IllegalStateException("聊天室尚未连接")
            val out = writer ?: throw IllegalStateException("聊天室尚未连接")
            if (targetSocket.isClosed || !targetSocket.isConnected || targetSocket.isOutputShutdown) {
                throw SocketException("Socket closed")
            }
            out.write(text)
            out.newLine()
            out.flush()
        }
    }

    private fun identityJson(type: String): JSONObject {
        return JSONObject()
            .put("type", type)
            .put("clientId", identity.clientId)
            .put("username", identity.username)
            .put("nickname", identity.nickname)
            .put("displayName", identity.displayName)
            .put("admin", identity.admin)
            .put("roleTitle", identity.roleTitle)
    }

    /**
     * One record type for every outbound kind. The image fields matter only for "image" and
     * targetMessageIds only for "recall".
     */
    private data class PendingRoomMessage(
        val type: String,
        val messageId: String,
        val text: String,
        val timestamp: Long,
        val imageBase64: String = "",
        val imageMimeType: String = "",
        val imageSizeBytes: Long = 0L,
        val imageWidth: Int = 0,
        val imageHeight: Int = 0,
        val quote: RoomQuote? = null,
        val targetMessageIds: List<String> = emptyList()
    ) {
        fun isPresence(): Boolean {
            return type == "page_join" || type == "page_leave"
        }

        // Presence updates share one key so only the latest one stays queued.
        val dedupeKey: String
            get() = when (type) {
                "page_join", "page_leave" -> "presence"
                "clear_history" -> "clear_history"
                else -> if (messageId.isNotBlank()) "$type:$messageId" else "$type:$timestamp"
            }

        /**
         * Every message carries the sender identity, text and timestamp. Image data, quote fields
         * and recall targets are added only for their kinds, and recallMessageId repeats the first
         * target.
         */
        fun toJson(identity: RoomIdentity): String {
            val payload = JSONObject()
                .put("type", type)
                .put("messageId", messageId)
                .put("clientId", identity.clientId)
                .put("username", identity.username)
                .put("nickname", identity.nickname)
                .put("displayName", identity.displayName)
                .put("admin", identity.admin)
                .put("roleTitle", identity.roleTitle)
                .put("text", text)
                .put("timestamp", timestamp)
            if (type == "image") {
                payload
                    .put("contentType", "image")
                    .put("imageBase64", imageBase64)
                    .put("imageMimeType", imageMimeType)
                    .put("imageSizeBytes", imageSizeBytes)
                    .put("imageWidth", imageWidth)
                    .put("imageHeight", imageHeight)
            }
            quote?.let {
                payload
                    .put("quoteMessageId", it.messageId)
                    .put("quoteClientId", it.clientId)
                    .put("quoteDisplayName", it.displayName)
                    .put("quoteText", it.text)
                    .put("quoteContentType", it.contentType)
            }
            if (type == "recall") {
                payload.put("targetMessageIds", JSONArray().apply {
                    targetMessageIds.forEach { put(it) }
                })
                payload.put("recallMessageId", targetMessageIds.firstOrNull().orEmpty())
            }
            return payload.toString()
        }

        companion object {
            fun chat(messageId: String, text: String, timestamp: Long, quote: RoomQuote?): PendingRoomMessage {
                return PendingRoomMessage("chat", messageId, text, timestamp, quote = quote)
            }

            fun image(payload: RoomImagePayload): PendingRoomMessage {
                return PendingRoomMessage(
                    type = "image",
                    messageId = payload.messageId,
                    text = "",
                    timestamp = payload.timestamp,
                    imageBase64 = payload.base64,
                    imageMimeType = payload.mimeType,
                    imageSizeBytes = payload.sizeBytes,
                    imageWidth = payload.width,
                    imageHeight = payload.height
                )
            }

            fun clearHistory(timestamp: Long): PendingRoomMessage {
                // The id is random, but dedupeKey ignores it for this type.
                return PendingRoomMessage("clear_history", UUID.randomUUID().toString(), "", timestamp)
            }

            fun recall(targetMessageIds: List<String>, timestamp: Long): PendingRoomMessage {
                return PendingRoomMessage(
                    "recall",
                    UUID.randomUUID().toString(),
                    "",
                    timestamp,
                    targetMessageIds = targetMessageIds
                )
            }

            /**
             * The random id does not affect deduplication, since both presence types share one
             * key.
             */
            fun presence(type: String, timestamp: Long): PendingRoomMessage {
                return PendingRoomMessage(type, UUID.randomUUID().toString(), "", timestamp)
            }
        }
    }

    private companion object {
        /**
         * Bound on queued messages; past it, the oldest are discarded to make room.
         */
        const val MAX_PENDING_MESSAGES = 120
    }
}
