/*
 * Keeps the whole chat screen in one AiChatUiState flow and turns each UI event into a state copy,
 * usually followed by a save. Settings and provider edits go through updateSettings, which writes
 * the whole config on a one-at-a-time IO dispatcher. Message and session edits go through
 * setMessages and persistSessions. A send cuts the history, adds a loading assistant row and
 * starts runReply in sendJob. runReply either loops over MCP function calls or, in work mode, over
 * agent tool directives; streamed deltas arrive through appendGeneratedContent and each reply ends
 * in completeMessage. stopGeneration cancels that job, refuses any pending approval and closes
 * every open loading row.
 */
package com.norletro.ai.screen

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norletro.ai.R
import com.norletro.ai.activity.Gpt55ActivityClient
import com.norletro.ai.activity.Gpt55ActivityParser
import com.norletro.ai.agent.AgentPreferences
import com.norletro.ai.agent.AiAgentEvent
import com.norletro.ai.agent.AiAgentRuntime
import com.norletro.ai.agent.AngrApkAnalyzer
import com.norletro.ai.agent.ImportedApkStore
import com.norletro.ai.auth.CardAuthorizationService
import com.norletro.ai.auth.CardScope
import com.norletro.ai.auth.CloudAuthStore
import com.norletro.ai.createLocalizedContext
import com.norletro.ai.data.network.OpenAiCompatibleApi
import com.norletro.ai.data.store.AiChatLocalStore
import com.norletro.ai.data.store.AppConfigData
import com.norletro.ai.mcp.McpApprovalRequest
import com.norletro.ai.mcp.McpManager
import com.norletro.ai.mcp.McpRuntime
import com.norletro.ai.model.AiProvider
import com.norletro.ai.model.ChatAttachment
import com.norletro.ai.model.ChatMessage
import com.norletro.ai.network.ApiClient
import com.norletro.ai.network.ApiConfig
import com.norletro.ai.network.OpenAiConversationMessage
import com.norletro.ai.network.OpenAiToolDefinition
import com.norletro.ai.util.ReasoningTextCleaner
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The whole chat: settings, providers, sessions and the send / stream / tool loop. Settings setters
 * update the state and save it; sessions are saved through persistSessionsAfterDelay.
 */
class AiChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Its config and session flows are read once in init; after that, saveConfig is called on
     * every settings change.
     */
    internal val store = AiChatLocalStore(application)
    /**
     * Whenever availableTools() is non-empty and work mode is off, a send takes the MCP
     * function-calling path.
     */
    internal val mcpManager: McpManager = McpRuntime.get(application)
    /**
     * Builds the agent part of the system prompt and turns slash commands and model directives
     * into tool calls for the work-mode loop.
     */
    internal val agentRuntime = AiAgentRuntime(application)
    /**
     * Renders the report text stored in importedApkReport after an import.
     */
    internal val apkAnalyzer = AngrApkAnalyzer(application)
    internal var gpt55ActivityClient = Gpt55ActivityClient()
    /**
     * Used only by onLoadModels to list the active provider's models.
     */
    private val modelApi = OpenAiCompatibleApi()

    // Starts not ready, so MainActivity applies the stored language only after the store is read.
    private val _uiState = MutableStateFlow(AiChatUiState(isReady = false))
    /**
     * Read-only view for the UI; every change goes through _uiState.update, so each transform sees
     * the latest state.
     */
    val uiState: StateFlow<AiChatUiState> = _uiState.asStateFlow()

    /**
     * Holds the running reply so stopGeneration can cancel it. Each startReply overwrites it; the
     * isSending checks in onSend and regenerateMessage keep two replies from overlapping.
     */
    private var sendJob: Job? = null
    /**
     * Holds only a delayed session save. Immediate saves are never stored here, so a later
     * persistSessions call cannot cancel them.
     */
    private var persistJob: Job? = null
    // Saves run one at a time in the order they were asked for, off the main thread.
    private val saveDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * The decision that awaitApproval suspends on. confirmTool completes it, and so does
     * stopGeneration with false; completing an already completed deferred has no effect.
     */
    private var pendingApproval: CompletableDeferred<Boolean>? = null
    // Raw streamed text per loading message, markup included; split again on every delta.
    private val rawReplies = ConcurrentHashMap<String, String>()

    /**
     * Waits for the first value of both store flows and the imported APK, then sets everything in
     * one update, so the UI never sees isReady true with half-loaded state.
     */
    init {
        viewModelScope.launch {
            val config = store.configFlow.first()
            val sessions = store.sessionsFlow.first()
            val apk = ImportedApkStore.load(application)
            // The first stored session is opened. createSession and setMessages put new sessions
            // at the front, so this is the newest one. With no sessions, id and messages are
            // empty, and the first send creates a session in setMessages.
            val current = sessions.firstOrNull()
            _uiState.update {
                fromConfig(it, config).copy(
                    sessions = sessions,
                    currentSessionId = current?.id.orEmpty(),
                    messages = current?.messages.orEmpty(),
                    importedApkUri = apk.uriText,
                    importedApkName = apk.name,
                    importedApkReport = apk.report,
                    isReady = true
                )
            }
        }
    }

    // Texts in the stored language, as the activity's are, not in the system's.
    private fun text(id: Int, vararg args: Any): String =
        createLocalizedContext(getApplication(), _uiState.value.languageCode).getString(id, *args)

    // ---- settings ----

    fun saveSettings() {
        // The config is taken from the state on the caller's thread before launching, so later
        // edits cannot change what this save writes. Queued saves then run in call order, and the
        // last one wins.
        val config = toConfig(_uiState.value)
        viewModelScope.launch(saveDispatcher) { store.saveConfig(config) }
    }

    /**
     * Every settings setter ends here. Each call writes the whole config, not just the changed
     * field, so a slider drag produces one full save per step.
     */
    private fun updateSettings(transform: (AiChatUiState) -> AiChatUiState) {
        _uiState.update(transform)
        saveSettings()
    }

    fun onLanguageChange(code: String) = updateSettings { it.copy(languageCode = code) }
    fun onImmersiveModeChange(enabled: Boolean) = updateSettings { it.copy(isImmersiveMode = enabled) }
    fun onThemeModeChange(mode: String) = updateSettings { it.copy(themeMode = mode) }
    /**
     * A null style keeps the current value. The three setters below follow the same rule.
     */
    fun onColorStyleChange(style: String?) = updateSettings { it.copy(colorStyle = style ?: it.colorStyle) }
    fun onBottomNavStyleChange(style: String?) = updateSettings { it.copy(bottomNavStyle = style ?: it.bottomNavStyle) }
    fun onBottomLabelStyleChange(style: String?) = updateSettings { it.copy(bottomLabelStyle = style ?: it.bottomLabelStyle) }
    fun onNavigationEffectStyleChange(style: String?) = updateSettings { it.copy(navigationEffectStyle = style ?: it.navigationEffectStyle) }
    fun onVibrationChange(enabled: Boolean) = updateSettings { it.copy(vibrationEnabled = enabled) }
    fun onBottomNavBlurEnabledChange(enabled: Boolean) = updateSettings { it.copy(bottomNavBlurEnabled = enabled) }
    fun onBottomNavBlurRadiusChange(value: Float) = updateSettings { it.copy(bottomNavBlurRadius = value) }
    fun onInputBlurEnabledChange(enabled: Boolean) = updateSettings { it.copy(inputBlurEnabled = enabled) }
    fun onInputBlurRadiusChange(value: Float) = updateSettings { it.copy(inputBlurRadius = value) }
    fun onLiquidGlassIntensityChange(value: Float) = updateSettings { it.copy(liquidGlassIntensity = value) }
    fun onLiquidGlassTintAlphaChange(value: Float) = updateSettings { it.copy(liquidGlassTintAlpha = value) }
    fun onLiquidGlassEdgeAlphaChange(value: Float) = updateSettings { it.copy(liquidGlassEdgeAlpha = value) }
    fun onLiquidGlassSpecularAlphaChange(value: Float) = updateSettings { it.copy(liquidGlassSpecularAlpha = value) }
    fun onLiquidGlassNoiseAlphaChange(value: Float) = updateSettings { it.copy(liquidGlassNoiseAlpha = value) }
    fun onMaterialSwitchOutlineCheckedTrackChange(enabled: Boolean) = updateSettings { it.copy(materialSwitchOutlineCheckedTrack = enabled) }
    fun onMaterialSwitchScaleChange(value: Float) = updateSettings { it.copy(materialSwitchScale = value) }
    fun onMaterialSwitchCheckedTrackAlphaChange(value: Float) = updateSettings { it.copy(materialSwitchCheckedTrackAlpha = value) }
    fun onMaterialSwitchCheckedDecorationAlphaChange(value: Float) = updateSettings { it.copy(materialSwitchCheckedDecorationAlpha = value) }
    fun onMaterialSwitchThumbAlphaChange(value: Float) = updateSettings { it.copy(materialSwitchThumbAlpha = value) }
    fun onMaterialSwitchUncheckedTrackAlphaChange(value: Float) = updateSettings { it.copy(materialSwitchUncheckedTrackAlpha = value) }
    fun onHideAgentHintChange(enabled: Boolean) = updateSettings { it.copy(hideAgentHint = enabled) }
    fun onDanmakuEnabledChange(enabled: Boolean) = updateSettings { it.copy(danmakuEnabled = enabled) }
    fun onDanmakuShowSystemChange(enabled: Boolean) = updateSettings { it.copy(danmakuShowSystem = enabled) }
    fun onDanmakuTextSizeChange(value: Float) = updateSettings { it.copy(danmakuTextSize = value) }
    fun onDanmakuMaxLengthChange(value: Int) = updateSettings { it.copy(danmakuMaxLength = value) }
    fun onDanmakuAlphaChange(value: Float) = updateSettings { it.copy(danmakuAlpha = value) }
    fun onDanmakuRowsChange(value: Int) = updateSettings { it.copy(danmakuRows = value) }
    fun onDanmakuSpeedChange(value: Float) = updateSettings { it.copy(danmakuSpeed = value) }
    /**
     * The toggle reads the current value inside the update, so two quick taps flip it twice rather
     * than both setting the same value.
     */
    fun onWorkModeToggle() = updateSettings { it.copy(workModeEnabled = !it.workModeEnabled) }
    fun onDeepThinkingToggle() = updateSettings { it.copy(deepThinkingEnabled = !it.deepThinkingEnabled) }
    fun onThinkingLevelChange(level: Int) = updateSettings { it.copy(thinkingLevel = level) }
    fun onWebSearchEnabledChange(enabled: Boolean) = updateSettings { it.copy(webSearchEnabled = enabled) }
    fun onWebSearchProviderChange(provider: String) = updateSettings { it.copy(webSearchProvider = provider) }
    /**
     * URI and display path are stored together in one save, so they cannot disagree on disk.
     */
    fun onProjectFolderSelected(uri: String, path: String) = updateSettings { it.copy(projectFolderUri = uri, projectFolderPath = path) }
    // The agent status panel has already written AgentPreferences; the folder is shown from here.
    fun onWorkspacePathsConfigured(folderPath: String, apkPath: String?) = updateSettings { it.copy(projectFolderPath = folderPath) }

    /**
     * Only the dialog flag changes; dialog flags are not part of toConfig, so nothing is saved.
     */
    fun onDrawingAuthorizationRequired() = _uiState.update { it.copy(showDrawingCardAuthorization = true) }
    /**
     * Closes both card dialogs, whichever one is open.
     */
    fun onDismissCardAuthorization() = _uiState.update { it.copy(showTextCardAuthorization = false, showDrawingCardAuthorization = false) }

    // The card dialog's check; only a card the service accepts (and saves) closes the dialog.
    fun verifyCard(scope: CardScope, cardNo: String) {
        // runCatching turns any exception from verify into a failure. Success closes both dialogs
        // and clears the error. Failure leaves the dialog open and shows the localized message
        // with the exception text, which is empty when the exception has none.
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) { CardAuthorizationService().verify(scope, cardNo, CloudAuthStore.machineCode(getApplication())) }
            }
            _uiState.update { state ->
                if (result.isSuccess) state.copy(showTextCardAuthorization = false, showDrawingCardAuthorization = false, error = "")
                else state.copy(error = text(R.string.card_verify_failed, result.exceptionOrNull()?.message.orEmpty()))
            }
        }
    }
    fun onDismissGpt55ActivityDialog() = _uiState.update { it.copy(gpt55ActivityDialogVisible = false) }

    // The activity pop-up shows when its remote config is enabled and has text.
    fun onSettingsPageEntered() {
        // A fetch that throws becomes null, and the pop-up then stays hidden.
        viewModelScope.launch {
            val config = runCatching { withContext(Dispatchers.IO) { fetchGpt55Config(this@AiChatViewModel) } }.getOrNull()
            if (config != null && config.enabled && config.content.isNotBlank()) {
                // The interface the content points to goes under it, one labelled line each, as the config names them.
                val lines = with(Gpt55ActivityParser) { listOf(FIELD_BASE_URL to config.baseUrl, FIELD_API_KEY to config.apiKey, FIELD_MODEL to config.model) }
                    .filter { it.second.isNotBlank() }.map { "${it.first}：${it.second}" }
                _uiState.update { it.copy(gpt55ActivityDialogVisible = true, gpt55ActivityDialogContent = (listOf(config.content) + lines).joinToString("\n")) }
            }
        }
    }

    // ---- providers ----

    private fun updateActiveProvider(transform: (AiProvider) -> AiProvider) = updateSettings { state ->
        val id = state.activeProvider?.id
        // The target is the active provider, matched by id. With no active provider the id is null
        // and no String id matches it, so an unchanged list is saved.
        state.copy(providers = state.providers.map { if (it.id == id) transform(it) else it })
    }

    fun onSelectProvider(providerId: String) = updateSettings { it.copy(activeProviderId = providerId) }

    fun onAddProvider() {
        // A provider with AiProvider's defaults is appended and made active in the same save.
        val provider = AiProvider()
        updateSettings { it.copy(providers = it.providers + provider, activeProviderId = provider.id) }
    }

    fun onRemoveProvider(providerId: String) = updateSettings { state ->
        val providers = state.providers.filterNot { it.id == providerId }
        // Removing the active provider falls back to the first remaining one, or to an empty id
        // when none is left. Removing any other provider keeps the current selection.
        state.copy(providers = providers, activeProviderId = if (state.activeProviderId == providerId) providers.firstOrNull()?.id.orEmpty() else state.activeProviderId)
    }

    /**
     * Returns null and does nothing when no provider is active.
     */
    fun onDeleteProvider() = _uiState.value.activeProvider?.let { onRemoveProvider(it.id) }

    /**
     * Finds the provider by id, not by the active selection, so a dialog can edit any provider.
     */
    fun onUpdateProviderFull(id: String, name: String, baseUrl: String, apiKey: String, systemPrompt: String) = updateSettings { state ->
        state.copy(providers = state.providers.map { if (it.id == id) it.copy(name = name, baseUrl = baseUrl, apiKey = apiKey, systemPrompt = systemPrompt) else it })
    }

    fun onProviderNameChange(value: String) = updateActiveProvider { it.copy(name = value) }
    fun onProviderApiBaseUrlChange(value: String) = updateActiveProvider { it.copy(baseUrl = value) }
    fun onProviderApiKeyChange(value: String) = updateActiveProvider { it.copy(apiKey = value) }
    /**
     * selectedModel and model are always set to the same value here.
     */
    fun onProviderModelNameChange(value: String) = updateActiveProvider { it.copy(selectedModel = value, model = value) }

    // AiProvider has no type field, so type is not kept.
    fun onSaveProvider(name: String, type: String, apiBaseUrl: String, apiKey: String, modelName: String) =
        updateActiveProvider { it.copy(name = name, baseUrl = apiBaseUrl, apiKey = apiKey, selectedModel = modelName, model = modelName) }

    /**
     * The sampling and context values below are stored on the active provider. maxContextRounds
     * later limits buildApiMessages.
     */
    fun onTemperatureChange(value: Double) = updateActiveProvider { it.copy(temperature = value) }
    fun onMaxTokensChange(value: Int) = updateActiveProvider { it.copy(maxTokens = value) }
    fun onMaxContextRoundsChange(value: Int) = updateActiveProvider { it.copy(maxContextRounds = value) }

    /**
     * "default" is the built-in text provider, the same id cardMissing checks. Only that
     * provider's model changes.
     */
    fun onSelectBuiltInTextModel(model: String) = updateSettings { state ->
        state.copy(providers = state.providers.map { if (it.id == "default") it.copy(selectedModel = model, model = model) else it })
    }

    /**
     * Only the provider with id "draw-default" is changed.
     */
    fun onSelectBuiltInDrawingModel(model: String) = updateSettings { state ->
        state.copy(drawingProviders = state.drawingProviders.map { if (it.id == "draw-default") it.copy(selectedModel = model, model = model) else it })
    }

    fun onSelectDrawingProvider(providerId: String) = updateSettings { it.copy(activeDrawingProviderId = providerId) }

    fun onAddDrawingProvider() {
        // Unlike onAddProvider, a new drawing provider starts with empty selectedModel and model.
        val provider = AiProvider(selectedModel = "", model = "")
        updateSettings { it.copy(drawingProviders = it.drawingProviders + provider, activeDrawingProviderId = provider.id) }
    }

    fun onRemoveDrawingProvider(providerId: String) = updateSettings { state ->
        val providers = state.drawingProviders.filterNot { it.id == providerId }
        // Same fallback as onRemoveProvider: the first remaining drawing provider, or an empty id.
        state.copy(drawingProviders = providers, activeDrawingProviderId = if (state.activeDrawingProviderId == providerId) providers.firstOrNull()?.id.orEmpty() else state.activeDrawingProviderId)
    }

    /**
     * Only model is set here, not selectedModel, while the text-provider setters set both.
     */
    fun onUpdateDrawingProvider(id: String, name: String, baseUrl: String, accessKey: String, secretKey: String, customKey: String, model: String) = updateSettings { state ->
        state.copy(drawingProviders = state.drawingProviders.map {
            if (it.id == id) it.copy(name = name, baseUrl = baseUrl, accessKey = accessKey, secretKey = secretKey, customKey = customKey, model = model) else it
        })
    }

    fun onLoadModels() {
        // The provider is captured now, so switching providers while the list loads does not
        // change which one is queried.
        val provider = _uiState.value.activeProvider ?: return
        _uiState.update { it.copy(isLoadingModels = true) }
        viewModelScope.launch {
            // The Result is folded: success fills models, failure sets the error text, which is
            // empty when there is no message. isLoadingModels is cleared either way.
            val result = modelApi.listModels(provider)
            _uiState.update { state ->
                result.fold(
                    { state.copy(models = it, isLoadingModels = false) },
                    { state.copy(error = it.message.orEmpty(), isLoadingModels = false) }
                )
            }
        }
    }

    // ---- sessions ----

    private fun persistSessions(immediate: Boolean) {
        // The session list is captured now, so the save writes the state as it was at this call.
        val sessions = _uiState.value.sessions
        // Only a save still waiting out its delay is dropped; one already asked for is left to finish.
        persistJob?.cancel()
        // The immediate flag is passed to persistSessionsAfterDelay; the work runs on
        // saveDispatcher, after any saves already queued.
        val job = viewModelScope.launch(saveDispatcher) { persistSessionsAfterDelay(immediate, this@AiChatViewModel, sessions) }
        // During streaming, repeated non-immediate calls keep cancelling the previous waiting job,
        // so the most recent list replaces the older ones.
        persistJob = if (immediate) null else job
    }

    fun createSession() {
        // The new session starts with count 0 and no messages. It goes to the front, becomes
        // current, clears agent events and is saved immediately.
        val now = System.currentTimeMillis()
        val session = SidebarSessionItem(UUID.randomUUID().toString(), text(R.string.session_default_title), 0, now)
        _uiState.update { it.copy(sessions = listOf(session) + it.sessions, currentSessionId = session.id, messages = emptyList(), agentEvents = emptyList()) }
        persistSessions(true)
    }

    fun switchSession(sessionId: String) {
        // An unknown id is ignored. Switching changes no session data, so nothing is saved.
        val session = _uiState.value.sessions.firstOrNull { it.id == sessionId } ?: return
        _uiState.update { it.copy(currentSessionId = session.id, messages = session.messages, agentEvents = emptyList()) }
    }

    fun renameSession(sessionId: String, newName: String) {
        // An unknown id leaves the list unchanged, but the list is still saved.
        _uiState.update { state -> state.copy(sessions = state.sessions.map { if (it.id == sessionId) it.copy(title = newName) else it }) }
        persistSessions(true)
    }

    fun deleteSession(sessionId: String) {
        _uiState.update { state ->
            val sessions = state.sessions.filterNot { it.id == sessionId }
            // Deleting the open session moves to the first remaining one, or to an empty id and no
            // messages when none is left.
            if (state.currentSessionId != sessionId) state.copy(sessions = sessions)
            else state.copy(sessions = sessions, currentSessionId = sessions.firstOrNull()?.id.orEmpty(), messages = sessions.firstOrNull()?.messages.orEmpty())
        }
        persistSessions(true)
    }

    fun deleteAllSessions() {
        // After this the current id is empty, so the next setMessages creates a new session.
        _uiState.update { it.copy(sessions = emptyList(), currentSessionId = "", messages = emptyList(), agentEvents = emptyList()) }
        persistSessions(true)
    }

    // Writes the current messages into their session, creating one when none is open.
    private fun setMessages(immediate: Boolean, transform: (List<ChatMessage>) -> List<ChatMessage>) {
        // The transform runs inside the update on the latest messages, so concurrent edits from
        // streaming and tool rounds are not lost.
        _uiState.update { state ->
            val messages = transform(state.messages)
            val now = System.currentTimeMillis()
            // No session matches the current id, for example after deleteAllSessions or on a first
            // start. A new session holding these messages is created, put at the front and made
            // current.
            if (state.sessions.none { it.id == state.currentSessionId }) {
                val session = SidebarSessionItem(UUID.randomUUID().toString(), text(R.string.session_default_title), messages.size, now, messages)
                state.copy(messages = messages, sessions = listOf(session) + state.sessions, currentSessionId = session.id)
            } else {
                state.copy(messages = messages, sessions = state.sessions.map {
                    if (it.id == state.currentSessionId) it.copy(messages = messages, messageCount = messages.size, updatedAt = now) else it
                })
            }
        }
        // The caller chooses between an immediate save and a delayed, replaceable one.
        persistSessions(immediate)
    }

    // ---- input, attachments, editing ----

    fun onInputChanged(text: String) = _uiState.update { it.copy(input = text) }

    fun onToolSelected(command: String?) {
        // A null command is ignored; "x" sets the input to "/x " with a trailing space, ready for
        // arguments.
        if (command != null) _uiState.update { it.copy(input = "/$command ") }
    }

    fun addAttachment(uri: String, type: String) {
        // The decoded last path segment is cut after its last '/'. A segment decoding to
        // "dir/b.png" gives "b.png"; a blank result falls back to the whole URI string.
        val name = Uri.parse(uri).lastPathSegment?.substringAfterLast('/').orEmpty().ifBlank { uri }
        _uiState.update { it.copy(pendingAttachments = it.pendingAttachments + ChatAttachment(name = name, type = type, uri = uri)) }
    }

    /**
     * Matches either the attachment id or its URI, so callers can pass either.
     */
    fun removeAttachment(idOrUri: String) = _uiState.update { state ->
        state.copy(pendingAttachments = state.pendingAttachments.filterNot { it.id == idOrUri || it.uri == idOrUri })
    }

    fun clearAttachments() = _uiState.update { it.copy(pendingAttachments = emptyList()) }

    fun onEditMessage(messageId: String) {
        val message = _uiState.value.messages.firstOrNull { it.id == messageId } ?: return
        // The message text goes into the input for editing; onSend later cuts the history at this
        // message id.
        _uiState.update { it.copy(editingMessageId = message.id, editingPreview = message.content, input = message.content) }
    }

    /**
     * Leaving edit mode also empties the input, dropping any edited text.
     */
    fun onCancelEditMessage() = _uiState.update { it.copy(editingMessageId = "", editingPreview = "", input = "") }

    // ---- APK ----

    fun onApkImported(uri: String, name: String?) {
        // A blank or null name falls back to the URI's last path segment.
        val displayName = name.orEmpty().ifBlank { Uri.parse(uri).lastPathSegment.orEmpty() }
        // The previous report stays visible until the new analysis finishes.
        _uiState.update { it.copy(importedApkUri = uri, importedApkName = displayName, apkAnalysisRunning = true) }
        viewModelScope.launch {
            // Analysis and rendering run on IO. Any failure's message becomes the report text, and
            // the running flag is cleared in both cases.
            val report = runCatching {
                withContext(Dispatchers.IO) { apkAnalyzer.render(analyzeImportedApk(this@AiChatViewModel, uri, displayName)) }
            }.getOrElse { it.message.orEmpty() }
            _uiState.update { it.copy(importedApkReport = report, apkAnalysisRunning = false) }
        }
    }

    fun onRetryApk() {
        val state = _uiState.value
        // Runs the stored URI and name again; without an import it does nothing.
        if (state.importedApkUri.isNotBlank()) onApkImported(state.importedApkUri, state.importedApkName)
    }

    // ---- send / stream / tools ----

    // The built-in text provider needs a saved, unexpired text card; own providers need none.
    private fun cardMissing(state: AiChatUiState): Boolean {
        // Returns false for any provider other than "default", or when the text card is usable.
        // Otherwise it opens the card dialog and sets the error before returning true.
        if (state.activeProvider?.id != "default" || CloudAuthStore.isCardUsable(CardScope.TEXT)) return false
        _uiState.update { it.copy(showTextCardAuthorization = true, error = text(R.string.card_required_for_default_model)) }
        return true
    }

    fun onSend() {
        val state = _uiState.value
        // The trimmed text is what gets sent.
        val input = state.input.trim()
        // Nothing happens while a reply is running, or when there is neither text nor an
        // attachment.
        if (state.isSending || (input.isBlank() && state.pendingAttachments.isEmpty())) return
        // A missing provider stops the send quietly; a missing card stops it and opens the card
        // dialog.
        if (state.activeProvider == null || cardMissing(state)) return
        // Editing a sent message replaces it and everything after it.
        val base = if (state.editingMessageId.isBlank()) state.messages else state.messages.takeWhile { it.id != state.editingMessageId }
        val user = ChatMessage(role = "user", content = input, attachments = state.pendingAttachments)
        // Input, attachments and edit state are cleared before the reply starts, so typing during
        // the reply begins fresh.
        _uiState.update { it.copy(input = "", pendingAttachments = emptyList(), editingMessageId = "", editingPreview = "") }
        startReply(base + user)
    }

    fun regenerateMessage(messageId: String) {
        val state = _uiState.value
        // An id that is not found gives -1 and the call returns.
        val index = state.messages.indexOfFirst { it.id == messageId }
        if (state.isSending || index < 0 || cardMissing(state)) return
        // For a user message, it and everything before it are kept; for any other row, only what
        // comes before it. Example: in [u1, a1, u2, a2], regenerating a2 keeps [u1, a1, u2], and
        // regenerating u1 keeps [u1].
        val before = state.messages.take(if (state.messages[index].role == "user") index + 1 else index)
        // The history is then trimmed to end at the last user message, dropping trailing tool or
        // assistant rows. With no user row before it, the history is empty. A null provider is
        // left to runReply, which returns at once.
        startReply(before.take(before.indexOfLast { it.role == "user" } + 1))
    }

    fun stopGeneration() {
        // Cancelling first keeps the job from writing more rounds; a pending approval is then
        // refused so any suspended awaitApproval resumes.
        sendJob?.cancel()
        pendingApproval?.complete(false)
        // The job's finally block calls finishLoading only while isSending is still true, so it
        // does not repeat this work.
        finishLoading()
    }

    private fun finishLoading() {
        val now = System.currentTimeMillis()
        // Clears the sending flag and any approval prompt shown to the user.
        _uiState.update { it.copy(isSending = false, pendingMcpApproval = null) }
        // Every row still loading is closed with the current time, and the result is saved
        // immediately.
        setMessages(true) { messages -> messages.map { if (it.isLoading) it.copy(isLoading = false, finishedAt = now) else it } }
    }

    private fun startReply(history: List<ChatMessage>) {
        // The id of this row is the one that streaming, completion and error handling look up.
        val loading = ChatMessage(role = "assistant", isLoading = true)
        _uiState.update { it.copy(isSending = true, error = "", agentEvents = emptyList()) }
        setMessages(true) { history + loading }
        // Captured after setMessages, so it includes the session that setMessages may have just
        // created. Settings changed during the reply do not affect it.
        val requestState = _uiState.value
        sendJob = viewModelScope.launch {
            try {
                // Every round and tool call of this reply runs inside this job.
                runReply(requestState, history, loading.id)
            } catch (t: Throwable) {
                // Cancellation is rethrown so that stopping is not shown as an error.
                if (t is kotlinx.coroutines.CancellationException) throw t
                // Falls back to the exception's class name when it has no message.
                val message = t.message ?: t.javaClass.simpleName
                _uiState.update { it.copy(error = message) }
                // The error text replaces the loading row's content, and the row is marked as an
                // error.
                setMessages(true) { list -> list.map { if (it.id == loading.id) it.copy(content = message, isError = true) else it } }
            } finally {
                // Closes the loading row on any outcome, unless stopGeneration already did.
                if (_uiState.value.isSending) finishLoading()
            }
        }
    }

    private fun requestConfig(state: AiChatUiState, provider: AiProvider): ApiConfig {
        val config = provider.toApiConfig()
        // The provider's own prompt is kept unless work mode is on and that prompt is blank, in
        // which case DEFAULT_WORK_PROMPT is used.
        val base = if (state.workModeEnabled && provider.systemPrompt.isBlank()) ApiConfig.DEFAULT_WORK_PROMPT else config.systemPrompt
        val agentPrompt = agentRuntime.systemPrompt(state.projectFolderPath, state.workModeEnabled, state.deepThinkingEnabled, state.thinkingLevel, state.webSearchEnabled, state.webSearchProvider)
        // The agent prompt is appended after a blank line, giving "base", an empty line, then
        // "agent". Reasoning follows the deep-thinking switch.
        return config.copy(systemPrompt = "$base\n\n$agentPrompt", reasoningEnabled = state.deepThinkingEnabled)
    }

    private suspend fun runReply(requestState: AiChatUiState, history: List<ChatMessage>, firstLoadingId: String) {
        val provider = requestState.activeProvider ?: return
        val config = requestConfig(requestState, provider)
        val rounds = provider.maxContextRounds
        // MCP tools take over only outside work mode; in work mode, tools come from agent
        // directives in the model's text.
        if (mcpManager.availableTools().isNotEmpty() && !requestState.workModeEnabled) {
            runMcpReply(config, history, firstLoadingId, rounds)
            return
        }
        // Caps how many tool runs one send may trigger.
        val limit = AgentPreferences.getToolRoundLimit(getApplication())
        var loadingId = firstLoadingId
        // In work mode a typed slash command runs its tool before the model is asked.
        var call = if (requestState.workModeEnabled) agentRuntime.slashCommandToCall(history.last().content) else null
        var round = 0
        while (true) {
            if (call == null) {
                // Read from the live state minus the current loading row, so tool rows added in
                // earlier rounds are included.
                val conversation = _uiState.value.messages.filter { it.id != loadingId }
                val apiMessages = buildApiMessages(conversation, rounds)
                val full = withContext(Dispatchers.IO) {
                    // Round 0 streams the first answer; later rounds use the continued variant.
                    // Both return the full text.
                    if (round == 0) streamAssistantReply(config, apiMessages, this@AiChatViewModel, loadingId, requestState)
                    else streamContinuedAssistantReply(config, apiMessages, this@AiChatViewModel, loadingId, requestState)
                }
                completeMessage(loadingId, full, requestState.deepThinkingEnabled, requestState.workModeEnabled)
                // Example with limit 2: ask, tool (round 1), ask, tool (round 2), ask, then stop.
                // Outside work mode the first answer ends the reply.
                if (!requestState.workModeEnabled || round >= limit) return
                // An answer without a directive is the final one.
                call = agentRuntime.modelDirectiveToCall(full) ?: return
            }
            round++
            val result = executeAgentTool(this, call, requestState)
            val toolRow = ChatMessage(role = "tool", content = result.content, toolName = result.name, toolDetail = result.title, toolSuccess = result.success, toolCallId = call.id)
            // The event detail keeps only the first 200 characters of the result.
            val event = AiAgentEvent(type = "tool", title = result.title, detail = result.content.take(200), round = round, success = result.success)
            val next = ChatMessage(role = "assistant", isLoading = true)
            _uiState.update { it.copy(agentEvents = it.agentEvents + event) }
            // The finished row is dropped only if it is blank; text the model wrote before its
            // directive stays. Then the tool row and a new loading row are appended, with a
            // delayed save.
            setMessages(false) { messages -> messages.filterNot { it.id == loadingId && it.content.isBlank() } + toolRow + next }
            loadingId = next.id
            // Clearing the call makes the next pass ask the model again.
            call = null
        }
    }

    // MCP function calling: the model may ask for tools; each runs (after approval when the tool
    // needs it) and its result goes back until the model answers in text.
    private suspend fun runMcpReply(config: ApiConfig, history: List<ChatMessage>, loadingId: String, rounds: Int) {
        // Each tool becomes a function definition built from its name, description and input
        // schema.
        val tools = mcpManager.availableTools()
        val definitions = tools.map { OpenAiToolDefinition(it.functionName, it.description, it.inputSchema) }
        val client = ApiClient(config)
        // Starts from the given history, not the live state; tool results are then kept only in
        // this local list.
        val conversation = buildApiMessages(history, rounds).map { OpenAiConversationMessage(it.role, it.content) }.toMutableList()
        repeat(AgentPreferences.getToolRoundLimit(getApplication())) {
            // Each round sends the whole conversation and all definitions; the model's tool_calls
            // list decides whether the loop goes on.
            val completion = withContext(Dispatchers.IO) { requestCompletion(client, conversation, definitions) }
            if (completion.toolCalls.isEmpty()) {
                // No tool calls means a text answer, which becomes the reply.
                completeMessage(loadingId, completion.content, false, false)
                return
            }
            // The assistant turn with its tool calls must come before the tool results, or the
            // results would not match any call.
            conversation += OpenAiConversationMessage("assistant", completion.content, completion.toolCalls)
            for (call in completion.toolCalls) {
                val tool = mcpManager.findTool(call.name)
                // An unknown tool or a refusal gets a fixed message instead of a run. A failed run
                // gets the error text, and a failed argument parse is passed on as a failed
                // Result.
                val content = when {
                    tool == null -> "Unknown tool: ${call.name}"
                    tool.needsApproval && !awaitApproval(McpApprovalRequest(tool.serverId, tool.serverName, tool.name, tool.description, call.arguments)) -> "Denied by user"
                    else -> runCatching { callMcpTool(this, tool, runCatching { JSONObject(call.arguments) }).content }.getOrElse { it.message.orEmpty() }
                }
                // The result is linked to its call by id and name.
                conversation += OpenAiConversationMessage("tool", content, toolCallId = call.id, name = call.name)
                setMessages(false) { messages ->
                    val row = ChatMessage(role = "tool", content = content, toolName = call.name, toolDetail = call.arguments, toolCallId = call.id)
                    // The tool row goes just before the loading row, so the answer row stays last.
                    messages.flatMap { if (it.id == loadingId) listOf(row, it) else listOf(it) }
                }
            }
        }
        // After the last allowed round, the last conversation entry becomes the reply; after a
        // full round, that entry is a tool result.
        completeMessage(loadingId, conversation.lastOrNull()?.content.orEmpty(), false, false)
    }

    private suspend fun awaitApproval(request: McpApprovalRequest): Boolean {
        val decision = CompletableDeferred<Boolean>()
        // Only one approval can wait at a time; this replaces any earlier deferred.
        pendingApproval = decision
        _uiState.update { it.copy(pendingMcpApproval = request) }
        // Suspends until confirmTool or stopGeneration completes the decision, then hides the
        // prompt.
        return decision.await().also { _uiState.update { it.copy(pendingMcpApproval = null) } }
    }

    fun confirmTool(toolName: String, approved: Boolean) {
        // Completes only when the name matches the shown request; taps for any other tool are
        // ignored.
        if (_uiState.value.pendingMcpApproval?.toolName == toolName) pendingApproval?.complete(approved)
    }

    private fun visibleParts(raw: String, deepThinkingEnabled: Boolean, workModeEnabled: Boolean): Pair<String, String> {
        // Unfinished reasoning is shown only when deep thinking is on.
        val split = ReasoningTextCleaner.split(raw, includeIncompleteReasoning = deepThinkingEnabled)
        // In work mode, agent directives are removed from the visible text; the caller still gets
        // the raw text.
        val content = if (workModeEnabled) ReasoningTextCleaner.removeAgentDirectives(split.content) else split.content
        return content to split.reasoning
    }

    // Called on the network thread for every streamed delta. A message that is no longer loading
    // (stopped) takes no more text.
    fun appendGeneratedContent(loadingId: String, delta: String, deepThinkingEnabled: Boolean, workModeEnabled: Boolean) {
        // merge appends atomically across threads; the first delta is stored as it is. The whole
        // text is split again each time, because a tag can span two deltas.
        val raw = rawReplies.merge(loadingId, delta, String::plus).orEmpty()
        val (content, reasoning) = visibleParts(raw, deepThinkingEnabled, workModeEnabled)
        // Only the messages list changes, not the session copy, so nothing is saved per delta;
        // completeMessage writes the session.
        _uiState.update { state ->
            state.copy(messages = state.messages.map { if (it.id == loadingId && it.isLoading) it.copy(content = content, reasoningContent = reasoning) else it })
        }
    }

    private fun completeMessage(loadingId: String, full: String, deepThinkingEnabled: Boolean, workModeEnabled: Boolean) {
        // The buffer is dropped; the full text from the caller is used instead.
        rawReplies.remove(loadingId)
        val (content, reasoning) = visibleParts(full, deepThinkingEnabled, workModeEnabled)
        val now = System.currentTimeMillis()
        // Uses a delayed save, since tool rounds may follow right away.
        setMessages(false) { messages ->
            messages.map { if (it.id == loadingId) it.copy(content = content, reasoningContent = reasoning, isLoading = false, finishedAt = now) else it }
        }
    }

    /**
     * A user-role message asking the model to answer with one agent_tool directive if a tool is
     * needed, and otherwise with a fixed no-tool reply.
     */
    fun toolDecisionProbePrompt(): ChatMessage = ChatMessage(
        role = "user",
        content = "请判断回答上一条用户消息是否需要调用工具。需要时只输出一个 <agent_tool>{\"name\":\"工具名\",\"arguments\":{}}</agent_tool> 指令，不需要时只回答“无需工具”。"
    )

    // Keeps the last maxContextRounds user turns; loading and error rows are not sent. Tool rows
    // go as user text, attachments as a line naming each one.
    fun buildApiMessages(messages: List<ChatMessage>, maxContextRounds: Int): List<com.norletro.ai.data.ChatMessage> {
        // Loading rows, error rows and rows with neither text nor attachments are left out.
        val usable = messages.filter { !it.isLoading && !it.isError && (it.content.isNotBlank() || it.attachments.isNotEmpty()) }
        val userIndexes = usable.indices.filter { usable[it].role == "user" }
        // With maxContextRounds 2 and user rows at [0, 3, 5], the window starts at index 3. With
        // fewer user rows than that, getOrNull gives null and the window starts at 0; 0 or less
        // counts as 1.
        val start = userIndexes.getOrNull(userIndexes.size - maxContextRounds.coerceAtLeast(1)) ?: 0
        return usable.drop(start).map { message ->
            val attachments = message.attachments.joinToString("") { "\n[${it.type}] ${it.name} ${it.uri}" }
            when (message.role) {
                "tool" -> com.norletro.ai.data.ChatMessage("user", "[${message.toolName}]\n${message.content}")
                else -> com.norletro.ai.data.ChatMessage(message.role, message.content + attachments)
            }
        }
    }

    /**
     * Copies every stored setting; sessions, messages and other runtime fields are left unchanged.
     */
    private fun fromConfig(state: AiChatUiState, c: AppConfigData) = state.copy(
        providers = c.providers, activeProviderId = c.activeProviderId, drawingProviders = c.drawingProviders,
        activeDrawingProviderId = c.activeDrawingProviderId, vibrationEnabled = c.vibrationEnabled,
        isImmersiveMode = c.isImmersiveMode, themeMode = c.themeMode, colorStyle = c.colorStyle,
        bottomNavStyle = c.bottomNavStyle, bottomLabelStyle = c.bottomLabelStyle, navigationEffectStyle = c.navigationEffectStyle,
        bottomNavBlurEnabled = c.bottomNavBlurEnabled, bottomNavBlurRadius = c.bottomNavBlurRadius,
        inputBlurEnabled = c.inputBlurEnabled, inputBlurRadius = c.inputBlurRadius,
        liquidGlassIntensity = c.liquidGlassIntensity, liquidGlassTintAlpha = c.liquidGlassTintAlpha,
        liquidGlassEdgeAlpha = c.liquidGlassEdgeAlpha, liquidGlassSpecularAlpha = c.liquidGlassSpecularAlpha,
        liquidGlassNoiseAlpha = c.liquidGlassNoiseAlpha, languageCode = c.languageCode, workModeEnabled = c.workModeEnabled,
        projectFolderUri = c.projectFolderUri, projectFolderPath = c.projectFolderPath,
        deepThinkingEnabled = c.deepThinkingEnabled, thinkingLevel = c.thinkingLevel,
        webSearchEnabled = c.webSearchEnabled, webSearchProvider = c.webSearchProvider,
        materialSwitchOutlineCheckedTrack = c.materialSwitchOutlineCheckedTrack, materialSwitchScale = c.materialSwitchScale,
        materialSwitchCheckedTrackAlpha = c.materialSwitchCheckedTrackAlpha,
        materialSwitchCheckedDecorationAlpha = c.materialSwitchCheckedDecorationAlpha,
        materialSwitchThumbAlpha = c.materialSwitchThumbAlpha, materialSwitchUncheckedTrackAlpha = c.materialSwitchUncheckedTrackAlpha,
        hideAgentHint = c.hideAgentHint, danmakuEnabled = c.danmakuEnabled, danmakuShowSystem = c.danmakuShowSystem,
        danmakuTextSize = c.danmakuTextSize, danmakuMaxLength = c.danmakuMaxLength, danmakuAlpha = c.danmakuAlpha,
        danmakuRows = c.danmakuRows, danmakuSpeed = c.danmakuSpeed
    )

    /**
     * Arguments are positional and must follow AppConfigData's parameter order. A new setting
     * needs a field here, in fromConfig and in a setter.
     */
    private fun toConfig(s: AiChatUiState) = AppConfigData(
        s.providers, s.activeProviderId, s.drawingProviders, s.activeDrawingProviderId, s.vibrationEnabled,
        s.isImmersiveMode, s.themeMode, s.colorStyle, s.bottomNavStyle, s.bottomLabelStyle, s.navigationEffectStyle,
        s.bottomNavBlurEnabled, s.bottomNavBlurRadius, s.inputBlurEnabled, s.inputBlurRadius, s.liquidGlassIntensity,
        s.liquidGlassTintAlpha, s.liquidGlassEdgeAlpha, s.liquidGlassSpecularAlpha, s.liquidGlassNoiseAlpha,
        s.languageCode, s.workModeEnabled, s.projectFolderUri, s.projectFolderPath, s.deepThinkingEnabled,
        s.thinkingLevel, s.webSearchEnabled, s.webSearchProvider, s.materialSwitchOutlineCheckedTrack,
        s.materialSwitchScale, s.materialSwitchCheckedTrackAlpha, s.materialSwitchCheckedDecorationAlpha,
        s.materialSwitchThumbAlpha, s.materialSwitchUncheckedTrackAlpha, s.hideAgentHint, s.danmakuEnabled,
        s.danmakuShowSystem, s.danmakuTextSize, s.danmakuMaxLength, s.danmakuAlpha, s.danmakuRows, s.danmakuSpeed
    )
}
