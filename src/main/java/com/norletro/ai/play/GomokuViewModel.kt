/*
 * Runs one Gomoku game between the player and an AI model. A random draw decides who picks a
 * colour, the chooser picks black or white, and then the two sides alternate moves until five in a
 * row or a full board ends the game. Every state change is published as a new immutable snapshot
 * in uiState, through updateSnapshot or setError, and is saved with the finished-game history via
 * GomokuStore. AI steps (colour choice, moves and chat replies) run as viewModelScope coroutines
 * under the busy flag, and every entry point returns early while it is set. Config is re-read
 * before each AI call, and the history is sent along as memory.
 */
package com.norletro.ai.play

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norletro.ai.data.store.AiChatLocalStore
import com.norletro.ai.data.store.AppConfigData
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GomokuViewModel(application: Application) : AndroidViewModel(application) {
    private val gameStore = GomokuStore(application)
    private val chatStore = AiChatLocalStore(application)
    private val aiClient = GomokuAiClient()
    /**
     * Used only for the draw in performRandomDraw, where nextBoolean picks who gets to choose the
     * colour.
     */
    private val random = SecureRandom()

    /**
     * The screen's single state holder; writes go through update, which replaces the whole
     * GomokuUiState copy atomically.
     */
    private val _uiState = MutableStateFlow(GomokuUiState())
    val uiState: StateFlow<GomokuUiState> = _uiState.asStateFlow()

    /**
     * Replaced by refreshConfig before each AI request, so provider or model changes in settings
     * apply to the next call; the default instance is used only until the first refresh.
     */
    private var config = AppConfigData()
    /**
     * Finished games passed to every AI request and mirrored in historyCount; updateSnapshot keeps
     * it sorted newest first and capped at GomokuStore.MAX_HISTORY.
     */
    private var history: List<GomokuSnapshot> = emptyList()

    /**
     * Restores the saved game at startup. The config is read first, so the theme fields and
     * readiness checks use stored settings. With no saved game a new one starts; otherwise the
     * restored snapshot is shown and the step its phase was waiting on is resumed.
     */
    init {
        viewModelScope.launch {
            refreshConfig()
            val archive = withContext(Dispatchers.IO) { gameStore.load() }
            history = archive.history
            val restored = archive.current
            if (restored == null) {
                _uiState.update { it.copy(historyCount = history.size) }
                beginNewGame()
            } else {
                _uiState.update {
                    it.copy(snapshot = restored, status = statusFor(restored), historyCount = history.size)
                }
                when {
                    restored.phase == GomokuPhase.Playing && restored.currentTurn == restored.aiStone -> {
                        requestAiTurn("恢复上次棋局并继续 AI 回合")
                    }
                    restored.phase == GomokuPhase.Playing -> {
                        requestAiChat("玩家重新进入了上次棋局。你可以结合历史记忆选择问候或保持安静。")
                    }
                    restored.phase == GomokuPhase.Drawing -> performRandomDraw()
                    restored.phase == GomokuPhase.ChoosingColor && restored.chooser == GomokuActor.Ai -> {
                        requestAiColor()
                    }
                }
            }
        }
    }

    fun onInputChange(value: String) {
        _uiState.update { it.copy(input = value) }
    }

    /**
     * Accepted only while idle, without an error, in ChoosingColor, with the player as chooser and
     * a real colour. Black always moves first, so choosing Black gives the player the first turn
     * and choosing White hands it to the AI.
     */
    fun choosePlayerColor(stone: GomokuStone) {
        val state = _uiState.value
        val snapshot = state.snapshot
        if (state.busy || snapshot.error.isNotBlank() || snapshot.phase != GomokuPhase.ChoosingColor || snapshot.chooser != GomokuActor.Player || stone == GomokuStone.Empty) return
        val updated = snapshot.copy(
            playerStone = stone,
            aiStone = stone.opposite(),
            currentTurn = GomokuStone.Black,
            phase = GomokuPhase.Playing,
            updatedAt = System.currentTimeMillis(),
            pendingAction = "",
            error = ""
        ).appendChat(GomokuActor.System, "玩家选择了${label(stone)}，${if (stone == GomokuStone.Black) "玩家" else "AI"}先手。")
        updateSnapshot(updated)
        // currentTurn was just set to Black, so this branch runs exactly when the player took
        // White; otherwise the AI is only invited to chat.
        if (updated.currentTurn == updated.aiStone) requestAiTurn("开局，AI 执黑先行")
        else requestAiChat("玩家选择了黑棋并获得先手，你可以选择回复或不回复。")
    }

    /**
     * The guards ignore taps while busy, on error, outside Playing, off the player's turn or on an
     * occupied point.
     */
    fun placePlayer(row: Int, column: Int) {
        val state = _uiState.value
        val snapshot = state.snapshot
        if (state.busy ||
            snapshot.error.isNotBlank() ||
            snapshot.phase != GomokuPhase.Playing ||
            snapshot.currentTurn != snapshot.playerStone ||
            snapshot.stoneAt(row, column) != GomokuStone.Empty
        ) return
        // Any exception from GomokuRules.place is swallowed by runCatching, so a rejected move
        // leaves the state untouched.
        val moved = runCatching {
            GomokuRules.place(snapshot, row, column, snapshot.playerStone, GomokuActor.Player)
        }.getOrNull() ?: return
        // completeMove decides between win, draw and passing the turn. The follow-up depends on
        // the result: an AI move if play goes on, or a post-game chat invitation once the game is
        // Finished.
        val next = completeMove(moved, GomokuActor.Player)
        updateSnapshot(next)
        if (next.phase == GomokuPhase.Playing && next.currentTurn == next.aiStone) {
            requestAiTurn("玩家刚刚落子，轮到你落子。你可以同时主动发送一句消息，也可以不发送。")
        } else if (next.phase == GomokuPhase.Finished) {
            requestAiChat("本局刚刚结束。请结合最终棋盘和历史记忆决定是否向玩家发送赛后消息，不要落子。")
        }
    }

    fun sendMessage() {
        val state = _uiState.value
        val snapshot = state.snapshot
        val text = state.input.trim()
        // Only Error blocks messages by phase, so chatting also works during the draw, the colour
        // choice and after the game.
        if (state.busy || snapshot.error.isNotBlank() || snapshot.phase == GomokuPhase.Error || text.isBlank()) return
        val withMessage = snapshot.appendChat(GomokuActor.Player, text)
        // This skips updateSnapshot to show a custom status, so persist is called directly and the
        // message survives a restart even if the AI call later fails.
        _uiState.update { it.copy(snapshot = withMessage, input = "", status = "AI 正在阅读消息") }
        persist(withMessage)
        // The AI is told not to move, and requestAiChat never places a stone, so a message never
        // changes the board.
        requestAiChat("玩家发送了新消息。根据棋局、聊天和历史记忆决定是否回复，不要落子。")
    }

    /**
     * Builds an empty board tagged with the active provider and model. If aiClient reports a
     * readiness error, the game is parked in Error with pendingAction initialize, which
     * retryPendingAction maps back here. Otherwise the game enters Drawing and the draw starts at
     * once.
     */
    fun beginNewGame() {
        if (_uiState.value.busy) return
        _uiState.update { it.copy(busy = true, status = "正在读取当前接口与模型") }
        viewModelScope.launch {
            refreshConfig()
            val provider = config.activeProvider
            val error = aiClient.readinessError(config)
            // modelId prefers selectedModel unless it is blank, then falls back to the provider's
            // model; with no provider it is an empty string.
            val setup = GomokuSnapshot(
                board = GomokuRules.emptyBoard(),
                phase = if (error == null) GomokuPhase.Drawing else GomokuPhase.Error,
                providerId = provider?.id.orEmpty(),
                providerName = provider?.name.orEmpty(),
                modelId = provider?.selectedModel?.ifBlank { provider.model }.orEmpty(),
                pendingAction = if (error == null) "random_draw" else "initialize",
                error = error.orEmpty()
            )
            // busy must be cleared first, because performRandomDraw returns early while busy.
            _uiState.update { it.copy(busy = false) }
            if (error == null) {
                updateSnapshot(setup, "正在随机抽取选色权")
                performRandomDraw()
            } else {
                updateSnapshot(setup, error)
            }
        }
    }

    fun showClearConfirmation() {
        _uiState.update { it.copy(showClearConfirmation = true) }
    }

    fun dismissClearConfirmation() {
        _uiState.update { it.copy(showClearConfirmation = false) }
    }

    /**
     * Wipes both the stored archive and the in-memory history, then starts over. beginNewGame is
     * called only after busy is reset, since it refuses to run while busy.
     */
    fun clearHistoryAndRestart() {
        if (_uiState.value.busy) return
        _uiState.update { it.copy(busy = true, status = "正在清除历史记忆", showClearConfirmation = false) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { gameStore.clear() }
            history = emptyList()
            _uiState.update { it.copy(busy = false, historyCount = 0) }
            beginNewGame()
        }
    }

    /**
     * Re-runs the step that was interrupted. setError keeps the phase, so a failed AI move still
     * matches the Playing branch and is retried as a move. The last branch re-asks for a chat
     * reply only when no phase branch applies, for example after a post-game chat failure in
     * Finished.
     */
    fun retryPendingAction() {
        val snapshot = _uiState.value.snapshot
        if (_uiState.value.busy) return
        when {
            snapshot.phase == GomokuPhase.Error && snapshot.pendingAction == "initialize" -> beginNewGame()
            snapshot.phase == GomokuPhase.Drawing -> performRandomDraw()
            snapshot.phase == GomokuPhase.ChoosingColor && snapshot.chooser == GomokuActor.Ai -> requestAiColor()
            snapshot.phase == GomokuPhase.Playing && snapshot.currentTurn == snapshot.aiStone -> requestAiTurn("重试 AI 回合")
            snapshot.error.isNotBlank() -> requestAiChat("重试上一条消息处理，不要落子。")
        }
    }

    /**
     * Holds busy for 900 ms as a visible pause, then flips the coin. The snapshot captured before
     * the delay is the one checked against afterwards.
     */
    private fun performRandomDraw() {
        val current = _uiState.value.snapshot
        if (_uiState.value.busy || current.phase != GomokuPhase.Drawing) return
        _uiState.update { it.copy(busy = true, status = "正在随机抽取选色权") }
        viewModelScope.launch {
            delay(900)
            val latest = _uiState.value.snapshot
            // The game may have been replaced or advanced while waiting.
            if (latest.id != current.id || latest.phase != GomokuPhase.Drawing) {
                _uiState.update { it.copy(busy = false) }
                return@launch
            }
            val chooser = if (random.nextBoolean()) GomokuActor.Player else GomokuActor.Ai
            val chosen = latest.copy(
                phase = GomokuPhase.ChoosingColor,
                chooser = chooser,
                updatedAt = System.currentTimeMillis(),
                pendingAction = if (chooser == GomokuActor.Ai) "ai_choose_color" else "player_choose_color",
                error = ""
            ).appendChat(
                GomokuActor.System,
                if (chooser == GomokuActor.Player) "随机抽取结果：玩家获得选色权。"
                else "随机抽取结果：AI 获得选色权。"
            )
            // busy is released before updateSnapshot and requestAiColor, because requestAiColor
            // returns early while busy.
            _uiState.update { it.copy(busy = false) }
            updateSnapshot(
                chosen,
                if (chooser == GomokuActor.Player) "请选择黑棋或白棋" else "AI 正在选择黑棋或白棋"
            )
            if (chooser == GomokuActor.Ai) requestAiColor()
        }
    }

    /**
     * Asks the AI to pick a colour without moving. A blank colour and a failed call each set a
     * correction text that goes into the next attempt. If every attempt misses, setError keeps the
     * original snapshot in ChoosingColor so retryPendingAction can call this again.
     */
    private fun requestAiColor() {
        val base = _uiState.value.snapshot
        if (_uiState.value.busy || base.phase != GomokuPhase.ChoosingColor || base.chooser != GomokuActor.Ai) return
        _uiState.update { it.copy(busy = true, status = "AI 正在选择棋子颜色") }
        viewModelScope.launch {
            refreshConfig()
            val readinessError = aiClient.readinessError(config)
            if (readinessError != null) {
                setError(base, readinessError)
                return@launch
            }
            var correction = ""
            var attempted = 0
            var decision: GomokuAiDecision? = null
            var lastError = ""
            // Up to three attempts; each failure is fed back to the AI as a correction hint.
            while (attempted < 3 && decision == null) {
                attempted += 1
                runCatching {
                    aiClient.decide(
                        config,
                        base,
                        history,
                        "你获得了选色权，请选择黑棋或白棋。此步骤禁止落子。",
                        allowMove = false,
                        correction = correction
                    )
                }.onSuccess {
                    if (it.color != GomokuStone.Empty) decision = it
                    else {
                        lastError = "AI 没有返回有效的黑白棋选择"
                        correction = "上次color为NONE或无效。你已获得选色权，必须在color中选择BLACK或WHITE，且move.enabled必须为false。"
                    }
                }.onFailure {
                    // runCatching also catches CancellationException, so it is checked here and
                    // the coroutine stops instead of counting it as a failed attempt.
                    if (it is CancellationException) return@launch
                    lastError = it.message.orEmpty().ifBlank { "AI 选色请求失败" }
                    correction = "上次请求失败：$lastError。请只返回完整合法JSON，并在color中选择BLACK或WHITE。"
                }
            }
            val accepted = decision
            if (accepted == null) {
                setError(base, lastError.ifBlank { "AI 连续三次未返回有效选色" })
                return@launch
            }
            val color = accepted.color
            // The player gets the opposite stone. Because Black starts, an AI choice of Black
            // gives the AI the first move, which is requested right after publishing.
            var next = base.copy(
                playerStone = color.opposite(),
                aiStone = color,
                currentTurn = GomokuStone.Black,
                phase = GomokuPhase.Playing,
                updatedAt = System.currentTimeMillis(),
                pendingAction = "",
                error = ""
            ).appendChat(
                GomokuActor.System,
                "AI 选择了${label(color)}，${if (color == GomokuStone.Black) "AI" else "玩家"}先手。"
            )
            if (accepted.shouldReply && accepted.message.isNotBlank()) {
                next = next.appendChat(GomokuActor.Ai, accepted.message)
            }
            // busy has to be false before requestAiTurn, which refuses to start while busy.
            _uiState.update { it.copy(busy = false) }
            updateSnapshot(next)
            if (next.currentTurn == next.aiStone) requestAiTurn("你选择了黑棋，现在执行第一手落子。")
        }
    }

    /**
     * The reason text is the prompt for this turn. Each reply is checked by validateAiMove against
     * base, the snapshot taken when the request began, so corrections refer to the same board.
     * Only a validated decision reaches GomokuRules.place, and completeMove then ends the game or
     * passes the turn back to the player.
     */
    private fun requestAiTurn(reason: String) {
        val base = _uiState.value.snapshot
        if (_uiState.value.busy || base.phase != GomokuPhase.Playing || base.currentTurn != base.aiStone) return
        _uiState.update { it.copy(busy = true, status = "AI 正在观察棋盘并思考落子") }
        viewModelScope.launch {
            refreshConfig()
            val readinessError = aiClient.readinessError(config)
            if (readinessError != null) {
                setError(base, readinessError)
                return@launch
            }
            var correction = ""
            var attempted = 0
            var decision: GomokuAiDecision? = null
            var lastError = ""
            // Up to three attempts; invalid moves and failures are fed back as corrections.
            while (attempted < 3 && decision == null) {
                attempted += 1
                runCatching {
                    aiClient.decide(config, base, history, reason, allowMove = true, correction = correction)
                }.onSuccess {
                    val invalid = validateAiMove(base, it)
                    if (invalid == null) decision = it
                    else {
                        lastError = invalid
                        correction = "上次返回无效：$invalid。请基于同一最新棋盘重新返回一个合法空交点。"
                    }
                }.onFailure {
                    if (it is CancellationException) return@launch
                    lastError = it.message.orEmpty()
                    correction = "上次请求失败：$lastError。请重新返回完整合法JSON。"
                }
            }
            val accepted = decision
            if (accepted == null) {
                setError(base, lastError.ifBlank { "AI 连续返回了无效落子" })
                return@launch
            }
            // Reached only after validateAiMove accepted the point, so it is in range and empty on
            // base.
            var moved = GomokuRules.place(
                base,
                accepted.row,
                accepted.column,
                base.aiStone,
                GomokuActor.Ai
            )
            // An optional AI message is appended after the stone, so it appears in chat alongside
            // the move.
            if (accepted.shouldReply && accepted.message.isNotBlank()) {
                moved = moved.appendChat(GomokuActor.Ai, accepted.message)
            }
            val next = completeMove(moved, GomokuActor.Ai)
            _uiState.update { it.copy(busy = false) }
            updateSnapshot(next)
        }
    }

    /**
     * Makes one attempt only. A failure goes to setError with base unchanged; retryPendingAction
     * later reaches it through the error branch unless a phase branch matches first. Any move in
     * the reply is ignored, and only the message is used.
     */
    private fun requestAiChat(reason: String) {
        val base = _uiState.value.snapshot
        if (_uiState.value.busy || base.phase == GomokuPhase.Error) return
        _uiState.update { it.copy(busy = true, status = "AI 正在决定是否回复") }
        viewModelScope.launch {
            refreshConfig()
            val readinessError = aiClient.readinessError(config)
            if (readinessError != null) {
                setError(base, readinessError)
                return@launch
            }
            runCatching {
                aiClient.decide(config, base, history, reason, allowMove = false)
            }.onSuccess {
                // A successful reply also clears an earlier error and pendingAction, which is how
                // a retried chat leaves the error state.
                var next = base.copy(
                    updatedAt = System.currentTimeMillis(),
                    pendingAction = "",
                    error = ""
                )
                if (it.shouldReply && it.message.isNotBlank()) {
                    next = next.appendChat(GomokuActor.Ai, it.message)
                }
                _uiState.update { state -> state.copy(busy = false) }
                updateSnapshot(next)
            }.onFailure {
                if (it is CancellationException) return@launch
                setError(base, it.message.orEmpty().ifBlank { "AI 消息请求失败" })
            }
        }
    }

    /**
     * first() reads the current stored config once instead of collecting the flow. The theme
     * fields are pushed to uiState here, so they refresh whenever an AI step starts.
     */
    private suspend fun refreshConfig() {
        config = chatStore.configFlow.first()
        _uiState.update { it.copy(themeMode = config.themeMode, colorStyle = config.colorStyle) }
    }

    /**
     * Returns null when the move is usable, otherwise a reason that becomes the next correction
     * text. The checks run in order: move flag, bounds, occupancy, then turn. Bounds use 0 until
     * size, so with size 15 only 0 to 14 pass, and stoneAt is never reached with an out-of-range
     * point.
     */
    private fun validateAiMove(snapshot: GomokuSnapshot, decision: GomokuAiDecision): String? {
        if (!decision.shouldMove) return "当前是 AI 回合，但 move.enabled 为 false"
        if (decision.row !in 0 until snapshot.size || decision.column !in 0 until snapshot.size) {
            return "坐标越界"
        }
        if (snapshot.stoneAt(decision.row, decision.column) != GomokuStone.Empty) {
            return "目标交点已有棋子"
        }
        if (snapshot.currentTurn != snapshot.aiStone) return "当前并非 AI 回合"
        return null
    }

    /**
     * Looks only at the last move. Five in a row for its stone makes the mover win; otherwise a
     * full board is a draw; otherwise the turn flips to the other colour. A snapshot with no moves
     * comes back unchanged.
     */
    private fun completeMove(snapshot: GomokuSnapshot, actor: GomokuActor): GomokuSnapshot {
        val lastMove = snapshot.moves.lastOrNull() ?: return snapshot
        return when {
            GomokuRules.hasFive(
                snapshot,
                lastMove.row,
                lastMove.column,
                lastMove.stone
            ) -> finishGame(
                snapshot,
                actor,
                if (actor == GomokuActor.Player) "玩家获胜" else "AI 获胜"
            )
            GomokuRules.isFull(snapshot) -> finishGame(snapshot, null, "棋盘已满，本局和棋")
            else -> snapshot.copy(
                currentTurn = lastMove.stone.opposite(),
                updatedAt = System.currentTimeMillis(),
                pendingAction = "",
                error = ""
            )
        }
    }

    /**
     * Sets currentTurn to Empty so neither side matches a turn check, and records the result as a
     * system chat line. The game is also archived at once through gameStore.archiveFinished, whose
     * return value becomes the new history.
     */
    private fun finishGame(
        snapshot: GomokuSnapshot,
        winner: GomokuActor?,
        result: String
    ): GomokuSnapshot {
        val finished = snapshot.copy(
            currentTurn = GomokuStone.Empty,
            phase = GomokuPhase.Finished,
            winner = winner,
            resultText = result,
            updatedAt = System.currentTimeMillis(),
            pendingAction = "",
            error = ""
        ).appendChat(GomokuActor.System, result)
        history = gameStore.archiveFinished(finished, history)
        _uiState.update { it.copy(historyCount = history.size) }
        return finished
    }

    /**
     * The common publish path. For a finished game, history gets this snapshot with its chat cut
     * to the last MAX_CHAT_PER_GAME messages, drops any entry with the same id, and is then sorted
     * newest first and capped at MAX_HISTORY. The default status comes from statusFor.
     */
    private fun updateSnapshot(
        snapshot: GomokuSnapshot,
        status: String = statusFor(snapshot)
    ) {
        if (snapshot.phase == GomokuPhase.Finished) {
            history = (listOf(snapshot.copy(chat = snapshot.chat.takeLast(GomokuStore.MAX_CHAT_PER_GAME))) +
                history.filterNot { it.id == snapshot.id })
                .sortedByDescending { it.updatedAt }
                .take(GomokuStore.MAX_HISTORY)
        }
        _uiState.update { it.copy(snapshot = snapshot, status = status, historyCount = history.size) }
        persist(snapshot)
    }

    /**
     * Saves the current game together with the history, the pair that init reads back through
     * gameStore.load.
     */
    private fun persist(snapshot: GomokuSnapshot) {
        gameStore.saveCurrent(snapshot, history)
    }

    /**
     * Keeps the phase, board and turn of base, so retryPendingAction can still see which step
     * failed; a blank pendingAction becomes retry. Every failed AI path releases busy here.
     */
    private fun setError(base: GomokuSnapshot, message: String) {
        val failed = base.copy(
            updatedAt = System.currentTimeMillis(),
            pendingAction = base.pendingAction.ifBlank { "retry" },
            error = message
        )
        _uiState.update { it.copy(snapshot = failed, status = message, busy = false) }
        persist(failed)
    }

    /**
     * In Playing, a currentTurn that matches neither stone falls through to the generic
     * in-progress text.
     */
    private fun statusFor(snapshot: GomokuSnapshot): String = when (snapshot.phase) {
        GomokuPhase.Drawing -> "正在随机抽取选色权"
        GomokuPhase.ChoosingColor -> if (snapshot.chooser == GomokuActor.Player) "你获得了选色权" else "AI 获得了选色权"
        GomokuPhase.Playing -> when (snapshot.currentTurn) {
            snapshot.playerStone -> "轮到玩家落子"
            snapshot.aiStone -> "轮到 AI 落子"
            else -> "对局进行中"
        }
        GomokuPhase.Finished -> snapshot.resultText
        GomokuPhase.Error -> snapshot.error
    }

    /**
     * Blank text is dropped. The chat keeps only the newest 120 messages, so the 121st append
     * removes the oldest; each append also refreshes updatedAt.
     */
    private fun GomokuSnapshot.appendChat(actor: GomokuActor, text: String): GomokuSnapshot {
        if (text.isBlank()) return this
        return copy(
            chat = (chat + GomokuChatMessage(actor = actor, text = text)).takeLast(120),
            updatedAt = System.currentTimeMillis()
        )
    }

    private fun label(stone: GomokuStone): String = when (stone) {
        GomokuStone.Black -> "黑棋"
        GomokuStone.White -> "白棋"
        GomokuStone.Empty -> "未选择"
    }
}
