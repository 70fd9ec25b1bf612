/*
 * Keeps one process-wide chat room session per identity: it holds the visible message list, a
 * capped danmaku feed and the connection status as Compose state, and drives a RoomChatClient
 * socket connection. Outgoing text and images are added to the list first and then sent through
 * startClient(), which reuses an active client or creates one stamped with a new token. Client
 * callbacks are posted to the main-thread scope and dropped unless both client and token still
 * match, so a replaced connection cannot change state. Between history_begin and history_end
 * incoming envelopes are buffered and then reconciled with local-only notices and recently sent
 * own messages. Every change to the list is snapshotted and saved on the IO dispatcher with an
 * increasing revision, and locally deleted ids stay hidden across reloads.
 */
package com.norletro.ai.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Created only through get(), which keeps a single instance for the current identity; host and
 * port default to the companion constants.
 */
class RoomChatSession internal constructor(
    private val context: Context,
    val identity: RoomIdentity,
    private val host: String = ROOM_CHAT_HOST,
    private val port: Int = ROOM_CHAT_PORT
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest, and Main.immediate
     * runs client callbacks without a re-dispatch when they already arrive on the main thread, so
     * Compose state is written there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val imageStore = RoomImageStore(context)
    private val localStore = RoomLocalMessageStore(context, identity.clientId)
    /**
     * Ids the user deleted locally, loaded once at construction; shouldHide consults this
     * in-memory copy, and deleteMessagesLocally updates it together with the stored copy.
     */
    private val hiddenMessageIds = localStore.loadHiddenIds().toMutableSet()
    /**
     * Guards client and clientToken, which are read both from client callbacks and from whichever
     * thread calls startClient.
     */
    private val clientLock = Any()

    private var client: RoomChatClient? = null
    /**
     * Incremented whenever a client is created or the current one is dropped; each client's
     * callbacks carry the token it was created with, so an older token marks a stale connection.
     */
    private var clientToken = 0L
    @Volatile
    private var pageVisible = false
    /**
     * Each save or clear takes a strictly larger number from this counter and hands it to
     * localStore, so a write launched later always carries a larger revision even though saves run
     * asynchronously.
     */
    private val cacheRevision = AtomicLong(0L)

    /**
     * True between history_begin and history_end; while set, chat envelopes go to historyBuffer
     * instead of the visible list.
     */
    private var historyLoading = false
    /**
     * Wall-clock time of the last history_begin, or 0 when no history pass is running;
     * reconcileHistory uses it to keep own messages sent during the pass.
     */
    private var historyStartedAt = 0L
    private val historyBuffer = mutableListOf<RoomEnvelope>()

    val messages = mutableStateListOf<RoomEnvelope>()
    /**
     * Live (non-history) messages for the danmaku overlay, trimmed from the front to
     * MAX_DANMAKU_EVENTS.
     */
    val danmakuEvents = mutableStateListOf<RoomEnvelope>()

    /** Counts every danmaku event ever added; unlike the capped list's size it never stops growing. */
    var danmakuEventTotal by mutableIntStateOf(0)
        private set

    /**
     * Written only by exitRoom and by callbacks from the current client.
     */
    var connectionState by mutableStateOf(RoomConnectionState.DISCONNECTED)
        private set

    var errorText by mutableStateOf("")
        private set

    var onlineCount by mutableStateOf(0)
        private set

    /**
     * Set when history_cleared arrives and handed out once through consumeHistoryClearMessage.
     */
    var lastHistoryClearMessage by mutableStateOf("")
        private set

    /**
     * True from a successful clearHistory send until history_cleared, an error mentioning clearing
     * or permission, reconnect or exit.
     */
    var historyClearPending by mutableStateOf(false)
        private set

    var initialHistoryLoading by mutableStateOf(false)
        private set

    init {
        // Messages hidden by an earlier local delete are filtered out of the cached list before it
        // reaches the UI.
        messages.addAll(localStore.loadMessages().filterNot { it.shouldHide() })
        // The loading indicator shows only when nothing is displayed and no cache exists at all;
        // an existing but empty cache counts as already loaded.
        initialHistoryLoading = messages.isEmpty() && !localStore.hasMessageCache()
    }

    /** 发送文本消息 */
    fun sendText(text: String, quote: RoomQuote? = null): Boolean {
        val clean = text.trim()
        // Whitespace-only input returns false and adds nothing to the list.
        if (clean.isBlank()) return false

        val timestamp = System.currentTimeMillis()
        // The same id goes into the local bubble and the outgoing message, so the server's echo
        // merges into this bubble through addOrReplace instead of appearing twice.
        val messageId = UUID.randomUUID().toString()

        val local = RoomEnvelope(
            type = "chat",
            messageId = messageId,
            clientId = identity.clientId,
            username = identity.username,
            nickname = identity.nickname,
            displayName = identity.displayName,
            roleTitle = identity.roleTitle,
            admin = identity.admin,
            text = clean,
            timestamp = timestamp,
            contentType = "text",
            quoteMessageId = quote?.messageId.orEmpty(),
            quoteClientId = quote?.clientId.orEmpty(),
            quoteDisplayName = quote?.displayName.orEmpty(),
            quoteText = quote?.text.orEmpty(),
            quoteContentType = quote?.contentType ?: "text"
        )

        // Shown and persisted before sending so the bubble appears immediately.
        addOrReplace(local)
        // May create and connect a new client first; the return value is whatever sendChat
        // reports.
        return startClient().sendChat(
            messageId = messageId,
            text = clean,
            timestamp = timestamp,
            quote = quote
        )
    }

    /** 发送图片消息 */
    fun sendImage(uri: Uri): Boolean {
        // Returns false with nothing added when the image payload cannot be built.
        val payload = imageStore.createPayload(uri) ?: return false

        val local = RoomEnvelope(
            type = "image",
            messageId = payload.messageId,
            clientId = identity.clientId,
            username = identity.username,
            nickname = identity.nickname,
            displayName = identity.displayName,
            roleTitle = identity.roleTitle,
            admin = identity.admin,
            contentType = "image",
            imageBase64 = payload.base64,
            imageMimeType = payload.mimeType,
            imageLocalPath = payload.localPath,
            imageSizeBytes = payload.sizeBytes,
            imageWidth = payload.width,
            imageHeight = payload.height,
            timestamp = payload.timestamp
        )

        addOrReplace(local)
        return startClient().sendImage(payload)
    }

    /**
     * 仅撤回自己在当前设备仍可见、且未超过撤回时限的非系统消息。
     */
    fun recallMessages(messageIds: List<String>): Boolean {
        val now = System.currentTimeMillis()
        // Keeps only trimmed ids of the user's own non-notice messages still in the list and
        // within the limit; for example, a message stamped 10:00:00.000 is kept at 10:04:59.999
        // (299999 ≤ 300000) and dropped at 10:05:00.001. Duplicates are removed after filtering.
        val cleanIds = messageIds
            .map { it.trim() }
            .filter { messageId ->
                messageId.isNotBlank() && messages.any { message ->
                    message.messageId == messageId &&
                        message.clientId == identity.clientId &&
                        !message.isSystemNotice &&
                        now - message.timestamp <= RECALL_LIMIT_MILLIS
                }
            }
            .distinct()
        if (cleanIds.isEmpty()) return false

        // The local recall is applied only when the request was sent, using the same now that
        // passed the time check.
        return startClient().recallMessages(cleanIds).also { sent ->
            if (sent) {
                applyLocalRecall(messageIds = cleanIds, now = now)
            }
        }
    }

    /**
     * 只删除当前设备本地的他人对话气泡，不通知服务器，也不影响服务器历史和其他设备。
     *
     * 被删除的 messageId 会持久隐藏；即使服务器在下次重连时仍返回这条消息，也不会
     * 再显示。
     */
    fun deleteMessagesLocally(targets: List<RoomEnvelope>): Int {
        // Own messages, system notices and messages without an id are never deletable here;
        // distinctBy keeps the first of any repeated id.
        val deletable = targets
            .filter { message ->
                message.messageId.isNotBlank() &&
                    message.clientId != identity.clientId &&
                    !message.isSystemNotice
            }
            .distinctBy { it.messageId }
        if (deletable.isEmpty()) return 0

        val ids = deletable.map { it.messageId }
        // Hidden in memory and in storage, so shouldHide also filters server copies of these ids
        // that arrive later.
        hiddenMessageIds.addAll(ids)
        localStore.addHiddenIds(ids)

        // Each deleted bubble is replaced in place by a local notice; a target not currently in
        // the list still gets a notice appended at the end.
        deletable.forEach { target ->
            val index = messages.indexOfFirst { it.messageId == target.messageId }
            val notice = target.toLocalDeleteNotice()
            if (index >= 0) {
                messages[index] = notice
            } else {
                messages.add(notice)
            }
        }
        persistMessages()
        // Counts distinct deleted ids, not the targets passed in.
        return deletable.size
    }

    /** 即使没有停留在聊天室页，也建立连接以便收通知。 */
    fun ensureConnectedForNotifications() {
        startClient()
    }

    /**
     * 请求清除聊天室存储的所有历史记录，仅管理员可发起。
     */
    fun clearHistory(): Boolean {
        // Non-admins are refused locally with an error and no request is sent.
        if (!identity.admin) {
            errorText = "没有清除聊天室历史记录的权限"
            historyClearPending = false
            return false
        }
        val sent = startClient().clearHistory()
        // Pending stays true until history_cleared or a matching error arrives.
        historyClearPending = sent
        if (sent) errorText = ""
        return sent
    }

    /**
     * Returns the last clear message once and resets it to empty, so the UI shows it only one
     * time.
     */
    fun consumeHistoryClearMessage(): String {
        val message = lastHistoryClearMessage
        lastHistoryClearMessage = ""
        return message
    }

    /** 把图片消息保存到系统相册。 */
    fun saveImageToGallery(envelope: RoomEnvelope): Boolean {
        return imageStore.saveToGallery(envelope)
    }

    /** 只有真正进入聊天室页面时才告诉服务器“页面在线”。 */
    fun markPageVisible(visible: Boolean) {
        // Repeating the same visibility is a no-op, so presence is not resent.
        if (pageVisible == visible) return
        pageVisible = visible
        if (visible) {
            // Becoming visible may start a connection; becoming hidden only informs an already
            // active client and never opens one just to report leaving.
            startClient().sendPagePresence(true)
        } else {
            currentClient()?.sendPagePresence(false)
        }
    }

    /**
     * 用户确认主动退出聊天室后的彻底清理。
     *
     * 递增 clientToken，避免旧 socket 的尾部事件污染下一次连接。
     */
    fun exitRoom() {
        pageVisible = false
        historyLoading = false
        historyStartedAt = 0L
        historyBuffer.clear()
        historyClearPending = false
        errorText = ""

        // Clearing client and bumping the token under the lock makes isCurrentClient fail for
        // every pending callback of the old connection.
        val oldClient = synchronized(clientLock) {
            val old = client
            client = null
            clientToken++
            old
        }
        // Disconnect runs outside the lock; sendLeave is true because the user is leaving the
        // room.
        oldClient?.disconnect(sendLeave = true)
        connectionState = RoomConnectionState.DISCONNECTED
        onlineCount = 0
    }

    fun reconnect() {
        errorText = ""
        historyClearPending = false
        historyLoading = false
        historyStartedAt = 0L
        historyBuffer.clear()
        // Unlike init, the indicator depends only on whether the list is empty.
        initialHistoryLoading = messages.isEmpty()
        // sendLeave is false because the user stays in the room and only the connection is
        // renewed.
        replaceClient(sendLeave = false)
    }

    /**
     * Returns the existing client when it reports active; otherwise creates one under the lock
     * with the next token, e.g. token 3 becomes 4 and the new client's callbacks carry 4.
     */
    private fun startClient(): RoomChatClient {
        var createdClient: RoomChatClient? = null
        val active = synchronized(clientLock) {
            val current = client
            if (current != null && current.isActive()) {
                current
            } else {
                client = null
                val token = ++clientToken
                createClient(token).also {
                    client = it
                    createdClient = it
                }
            }
        }
        // connect runs outside the lock and only for a client created in this call; an active
        // client is already connected.
        createdClient?.connect()
        if (pageVisible) {
            // Presence goes out at once only for a new client while the page is shown; the
            // CONNECTED callback sends it again.
            createdClient?.sendPagePresence(true)
        }
        return active
    }

    /**
     * Null when there is no client or it is no longer active.
     */
    private fun currentClient(): RoomChatClient? = synchronized(clientLock) {
        client?.takeIf { it.isActive() }
    }

    /**
     * Detaches the old client under the lock, disconnects it outside the lock, then always builds
     * a new one through startClient.
     */
    private fun replaceClient(sendLeave: Boolean): RoomChatClient {
        val oldClient = synchronized(clientLock) {
            val old = client
            client = null
            clientToken++
            old
        }
        oldClient?.disconnect(sendLeave = sendLeave)
        return startClient()
    }

    /** 进程内 Session 被新的登录身份取代时关闭旧连接。 */
    private fun shutdownForReplacement() {
        // Same detach as exitRoom, but leaves UI state untouched because the replacing session
        // owns the screen.
        val oldClient = synchronized(clientLock) {
            val old = client
            client = null
            clientToken++
            old
        }
        oldClient?.disconnect(sendLeave = true)
    }

    private fun createClient(token: Long): RoomChatClient {
        // lateinit lets the callbacks refer to the client being built, so they can check it
        // against the current client.
        lateinit var nextClient: RoomChatClient
        nextClient = RoomChatClient(
            host = host,
            port = port,
            identity = identity,
            initialPageVisible = pageVisible,
            onStateChanged = { state ->
                scope.launch {
                    // Callbacks from a replaced client or an old token are ignored.
                    if (!isCurrentClient(nextClient, token)) return@launch
                    connectionState = state
                    if (state == RoomConnectionState.CONNECTED) {
                        errorText = ""
                        // Presence is sent again after every connect, since the server side starts
                        // fresh on each new connection.
                        if (pageVisible) nextClient.sendPagePresence(true)
                    }
                    if (state == RoomConnectionState.CONNECTING && messages.isEmpty()) {
                        initialHistoryLoading = true
                    }
                    // A dropped connection discards any half-received history, so a later
                    // history_begin starts from an empty buffer.
                    if (state == RoomConnectionState.RECONNECTING ||
                        state == RoomConnectionState.DISCONNECTED
                    ) {
                        historyLoading = false
                        historyStartedAt = 0L
                        historyBuffer.clear()
                    }
                    if (state == RoomConnectionState.DISCONNECTED) {
                        // Clears the slot only if this client is still current, so the next
                        // startClient creates a new connection rather than reusing a dead one.
                        synchronized(clientLock) {
                            if (client === nextClient && clientToken == token) {
                                client = null
                            }
                        }
                    }
                }
            },
            onEnvelope = { envelope ->
                scope.launch {
                    if (!isCurrentClient(nextClient, token)) return@launch
                    handleEnvelope(envelope)
                }
            },
            onError = { message ->
                scope.launch {
                    if (!isCurrentClient(nextClient, token)) return@launch
                    // Clear-related errors are recognised by their text, which ends the pending
                    // clear.
                    if (message.contains("清除") || message.contains("权限")) {
                        historyClearPending = false
                    }
                    if (messages.isEmpty()) initialHistoryLoading = false
                    errorText = message
                }
            }
        )
        return nextClient
    }

    private fun isCurrentClient(candidate: RoomChatClient, token: Long): Boolean = synchronized(clientLock) {
        client === candidate && clientToken == token
    }

    /**
     * Runs on the main thread through the callback scope; the client's state was checked before
     * this call.
     */
    private fun handleEnvelope(envelope: RoomEnvelope) {
        when (envelope.type) {
            "history_begin" -> {
                historyLoading = true
                historyStartedAt = System.currentTimeMillis()
                historyBuffer.clear()
                // The loading indicator returns only when nothing is displayed yet.
                if (messages.isEmpty()) initialHistoryLoading = true
            }
            "history_cleared" -> {
                historyLoading = false
                historyBuffer.clear()
                messages.clear()
                danmakuEvents.clear()
                imageStore.clearCache()
                // The cache clear takes a fresh revision, so it is newer than any save launched
                // before it.
                localStore.clear(cacheRevision.incrementAndGet())
                hiddenMessageIds.clear()
                historyClearPending = false
                initialHistoryLoading = false
                lastHistoryClearMessage = envelope.text.ifBlank { "聊天室历史记录已清除" }
            }
            "history_end" -> {
                historyLoading = false
                // Reconcile runs before the buffer is cleared and before historyStartedAt is
                // reset, because it reads both.
                reconcileHistory()
                historyBuffer.clear()
                historyStartedAt = 0L
                initialHistoryLoading = false
            }
            "system", "recalled", "chat", "image" -> {
                // The image is stored locally before the envelope reaches either list.
                val storedEnvelope = imageStore.ensureLocalImage(envelope)
                // Envelopes flagged as history are buffered even outside a history pass.
                if (historyLoading || storedEnvelope.history) {
                    addOrReplaceHistory(storedEnvelope)
                } else {
                    val added = addOrReplace(storedEnvelope)
                    // Only live messages that were actually added, not hidden ones, become
                    // danmaku.
                    if (added) addDanmakuEvent(storedEnvelope)
                }
            }
        }
        // For these types the count is taken even when it is 0; other envelopes update it only
        // when positive.
        if (envelope.type in setOf("presence", "history_begin", "history_end", "history_cleared") ||
            envelope.onlineCount > 0
        ) {
            onlineCount = envelope.onlineCount
        }
    }

    /**
     * 历史补发期间不直接改动 UI。
     *
     * 先按 messageId 合并进历史缓冲区，历史补发结束时再整体落到 UI。
     */
    private fun addOrReplaceHistory(envelope: RoomEnvelope) {
        // Hidden ids never enter the buffer, so they cannot come back through reconciliation.
        if (envelope.shouldHide()) return
        // Blank ids never match, so messages without an id are always appended.
        val index = historyBuffer.indexOfFirst { it.messageId.isNotBlank() && it.messageId == envelope.messageId }
        if (index >= 0) {
            historyBuffer[index] = mergeMessage(old = historyBuffer[index], envelope = envelope)
        } else {
            historyBuffer += envelope
        }
    }

    /**
     * Returns false only when the envelope is hidden; callers use true as "shown", which
     * addDanmakuEvent depends on.
     */
    private fun addOrReplace(envelope: RoomEnvelope, persist: Boolean = true): Boolean {
        if (envelope.shouldHide()) return false
        val index = messages.indexOfFirst {
            it.messageId.isNotBlank() && it.messageId == envelope.messageId
        }
        if (index >= 0) {
            messages[index] = mergeMessage(old = messages[index], envelope = envelope)
        } else {
            messages += envelope
        }
        if (persist) persistMessages()
        return true
    }

    /**
     * 重连历史补发是服务器端权威快照。本函数把它与仅本地可见的提示，以及仍处于
     * 待确认窗口内的自发消息合并，避免误删当前用户尚未收到回执的消息。
     */
    private fun reconcileHistory() {
        // The server snapshot replaces the list, except for entries kept by the filter below.
        val serverHistory = historyBuffer.filterNot { it.shouldHide() }
        val serverIds = serverHistory.mapNotNull { it.messageId.takeIf(String::isNotBlank) }.toSet()
        // Keeps local-only notices and own messages absent from the snapshot and sent since
        // history_begin; e.g. with the pass starting at t=1000, an own message at t=1200 missing
        // from history survives, while one at t=900 is dropped.
        val preserveUnackedSelf = messages.filter { old ->
            old.localOnly || (
                old.messageId.isNotBlank() &&
                    old.messageId !in serverIds &&
                    old.clientId == identity.clientId &&
                    !old.isSystemNotice &&
                    historyStartedAt > 0L &&
                    old.timestamp >= historyStartedAt
                )
        }
        // 同一 messageId 按出现顺序用 mergeMessage 合并，后出现的消息状态胜出。
        val reconciled = linkedMapOf<String, RoomEnvelope>()
        (serverHistory + preserveUnackedSelf).forEach { message ->
            val key = message.messageId.ifBlank {
                "${message.type}_${message.timestamp}_${message.text.hashCode()}"
            }
            val previous = reconciled[key]
            reconciled[key] = previous?.let { mergeMessage(old = it, envelope = message) } ?: message
        }

        messages.clear()
        // sortedBy is stable, so entries with equal timestamps keep their insertion order.
        messages += reconciled.values.sortedBy { it.timestamp }
        persistMessages()
    }

    private fun persistMessages() {
        // The list is copied on the main thread before the IO coroutine runs, so later changes do
        // not leak into this save.
        val snapshot = messages.toList()
        val revision = cacheRevision.incrementAndGet()
        scope.launch(Dispatchers.IO) {
            localStore.saveMessages(snapshot, revision)
        }
    }

    /**
     * Recalled notices are shown even for hidden ids.
     */
    private fun RoomEnvelope.shouldHide(): Boolean =
        messageId.isNotBlank() && messageId in hiddenMessageIds && !isRecalledNotice

    /** 补历史、在线状态和历史边界事件以及没有 messageId 的消息不会成为弹幕。 */
    private fun addDanmakuEvent(envelope: RoomEnvelope) {
        if (envelope.messageId.isBlank() || envelope.history) return
        if (
            envelope.type == "presence" ||
            envelope.type == "history_begin" ||
            envelope.type == "history_end"
        ) return

        danmakuEvents.add(envelope)
        danmakuEventTotal += 1
        // Oldest events drop first; danmakuEventTotal keeps counting past the cap.
        while (danmakuEvents.size > MAX_DANMAKU_EVENTS) danmakuEvents.removeAt(0)
    }

    /** 生成仅本地可见的删除提示。 */
    private fun RoomEnvelope.toLocalDeleteNotice(): RoomEnvelope {
        // Falls back from display name to nickname to username, then to a fixed label.
        val target = displayName.ifBlank { nickname }.ifBlank { username }.ifBlank { "对方" }
        return RoomEnvelope(
            type = "local_system",
            messageId = "local_delete_${messageId}_${System.currentTimeMillis()}",
            clientId = identity.clientId,
            username = identity.username,
            nickname = identity.nickname,
            displayName = identity.displayName,
            roleTitle = identity.roleTitle,
            admin = identity.admin,
            text = "你删除了${target}的消息",
            timestamp = System.currentTimeMillis(),
            localOnly = true
        )
    }

    /**
     * Only own non-notice messages found in the list are changed; nothing is saved when none
     * match.
     */
    private fun applyLocalRecall(messageIds: List<String>, now: Long) {
        val ids = messageIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        var changed = false
        ids.forEach { messageId ->
            val index = messages.indexOfFirst {
                it.messageId == messageId &&
                    it.clientId == identity.clientId &&
                    !it.isSystemNotice
            }
            if (index >= 0) {
                messages[index] = messages[index].recalledNotice(now)
                changed = true
            }
        }
        if (changed) persistMessages()
    }

    private fun RoomEnvelope.recalledNotice(now: Long): RoomEnvelope {
        // Names the current user, since only own messages are recalled here.
        val sender = identity.displayName.ifBlank { identity.nickname }.ifBlank { identity.username }.ifBlank { "你" }
        // Image and quote content is blanked and history cleared, so the bubble keeps only the
        // recall text.
        return copy(
            type = "recalled",
            text = "${sender}撤回了一条消息",
            timestamp = now,
            history = false,
            contentType = "text",
            imageBase64 = "",
            imageMimeType = "",
            imageLocalPath = "",
            imageSizeBytes = 0L,
            imageWidth = 0,
            imageHeight = 0,
            quoteMessageId = "",
            quoteClientId = "",
            quoteDisplayName = "",
            quoteText = "",
            quoteContentType = "text",
            recalled = true,
            localOnly = false
        )
    }

    /**
     * For system notices, image and quote fields come only from the new envelope, so a recall
     * wipes them; for other messages, blank or zero fields fall back to the old values. Sender
     * names fall back for both, and admin stays true once either side has it.
     */
    private fun mergeMessage(old: RoomEnvelope, envelope: RoomEnvelope): RoomEnvelope {
        val isNotice = envelope.isSystemNotice
        return envelope.copy(
            imageLocalPath = if (isNotice) envelope.imageLocalPath else envelope.imageLocalPath.ifBlank { old.imageLocalPath },
            imageBase64 = if (isNotice) envelope.imageBase64 else envelope.imageBase64.ifBlank { old.imageBase64 },
            imageMimeType = if (isNotice) envelope.imageMimeType else envelope.imageMimeType.ifBlank { old.imageMimeType },
            imageSizeBytes = if (isNotice) envelope.imageSizeBytes else envelope.imageSizeBytes.takeIf { it > 0L } ?: old.imageSizeBytes,
            imageWidth = if (isNotice) envelope.imageWidth else envelope.imageWidth.takeIf { it > 0 } ?: old.imageWidth,
            imageHeight = if (isNotice) envelope.imageHeight else envelope.imageHeight.takeIf { it > 0 } ?: old.imageHeight,
            username = envelope.username.ifBlank { old.username },
            nickname = envelope.nickname.ifBlank { old.nickname },
            roleTitle = envelope.roleTitle.ifBlank { old.roleTitle },
            admin = envelope.admin || old.admin,
            quoteMessageId = if (isNotice) envelope.quoteMessageId else envelope.quoteMessageId.ifBlank { old.quoteMessageId },
            quoteClientId = if (isNotice) envelope.quoteClientId else envelope.quoteClientId.ifBlank { old.quoteClientId },
            quoteDisplayName = if (isNotice) envelope.quoteDisplayName else envelope.quoteDisplayName.ifBlank { old.quoteDisplayName },
            quoteText = if (isNotice) envelope.quoteText else envelope.quoteText.ifBlank { old.quoteText },
            quoteContentType = if (isNotice) envelope.quoteContentType else envelope.quoteContentType.ifBlank { old.quoteContentType }
        )
    }

    companion object {
        private const val MAX_DANMAKU_EVENTS = 120
        /** 客户端撤回时限：5 分钟。 */
        internal const val RECALL_LIMIT_MILLIS = 5L * 60L * 1000L
        private const val ROOM_CHAT_HOST = "roomchat.example"
        private const val ROOM_CHAT_PORT = 36876

        /**
         * Volatile so the unsynchronized fast path in get() sees the latest published instance.
         */
        @Volatile
        private var instance: RoomChatSession? = null

        /**
         * Double-checked: the fast path returns the instance when identities are equal; otherwise
         * the check repeats under the lock, shuts down a session belonging to another identity and
         * publishes a new one.
         */
        fun get(context: Context): RoomChatSession {
            val appContext = context.applicationContext
            val identity = RoomIdentityStore(appContext).loadOrCreate()
            val currentInstance = instance
            if (currentInstance != null && currentInstance.identity == identity) return currentInstance
            return synchronized(this) {
                val raceInstance = instance
                if (raceInstance != null && raceInstance.identity == identity) {
                    raceInstance
                } else {
                    raceInstance?.shutdownForReplacement()
                    RoomChatSession(appContext, identity).also { instance = it }
                }
            }
        }

        fun exitActiveRoom() {
            // Reads the instance under the lock but calls exitRoom outside it; nothing happens
            // when no session exists.
            synchronized(this) { instance }?.exitRoom()
        }
    }
}
