/*
 * Polls a remote text config for a newer app version, downloads the announced APK and hands it to
 * the system package installer, publishing every step through one StateFlow of AppUpdateUiState.
 * checkForUpdate loops on the main dispatcher, fetches and parses the config on IO, and routes
 * each result into applyUpdateInfo, applyNoUpdate or applyCheckFailure. downloadLatest works only
 * after a check has stored info, and streams the file into filesDir/updates while publishing
 * progress. installDownloadedApk works only in the Downloaded state; when the unknown-sources
 * permission is missing it opens settings, and continuePendingInstall picks the install up again
 * afterwards. Shared flags, job references and an install token tie these steps together.
 */
package com.norletro.ai.update

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.Html
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AppUpdateViewModel @JvmOverloads constructor(
    application: Application,
    private val configUrl: String = UPDATE_CONFIG_URL
) : AndroidViewModel(application) {
    private val app = application
    /**
     * Config client: connect, read, write and whole-call timeouts are all CONFIG_TIMEOUT_MS, so a
     * single poll cannot block much longer than one check interval.
     */
    private val configClient = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(CONFIG_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(CONFIG_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(CONFIG_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .callTimeout(CONFIG_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()
    /**
     * Download client has no callTimeout, so a large APK may take any total time as long as each
     * read or write finishes within its own timeout.
     */
    private val downloadClient = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(DOWNLOAD_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(DOWNLOAD_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(DOWNLOAD_WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Every state change goes through update {}, so each transition is an atomic copy of the
     * previous state.
     */
    internal val _uiState = MutableStateFlow(AppUpdateUiState())
    val uiState: StateFlow<AppUpdateUiState> = _uiState.asStateFlow()

    /**
     * Cleared in the loop's finally block, so a later checkForUpdate can start a new loop once
     * this one ends.
     */
    private var checkJob: Job? = null
    private var downloadJob: Job? = null
    /**
     * Set only by dismissDialog and never reset in this class, so after a dismissal checkForUpdate
     * returns at once for the rest of this ViewModel's life.
     */
    private var pollingStoppedByUser = false
    private var downloadedFile: File? = null
    /**
     * Set together with downloadedFile on success; installDownloadedApk prefers it, then
     * downloadedFile, then the file inside the state.
     */
    private var pendingInstallFile: File? = null
    /**
     * True while the user is in the unknown-sources settings screen; it lets installDownloadedApk
     * run again for the same token and lets continuePendingInstall act.
     */
    private var waitingForInstallPermission = false
    /**
     * Holds the installToken of the last Downloaded state an install was started for, so repeated
     * calls for the same download launch the installer only once.
     */
    private var lastInstallStartedToken = 0L

    fun checkForUpdate(localVersion: String) {
        // A second call while a loop is running is ignored, so at most one polling loop exists.
        if (pollingStoppedByUser || checkJob?.isActive == true) return
        // Polls the remote config until the user dismisses the dialog.
        checkJob = viewModelScope.launch {
            try {
                while (isActive && !pollingStoppedByUser) {
                    val startedAt = System.currentTimeMillis()
                    // The flag is checked inside the update lambda too, so a dismissal that lands
                    // between the loop test and this write does not turn checking back on.
                    _uiState.update { if (pollingStoppedByUser) it else it.copy(checking = true) }
                    if (pollingStoppedByUser) break
                    // runCatching also catches coroutine cancellation, which is why onFailure
                    // rethrows CancellationException; without that the loop would report
                    // cancellation as a check failure.
                    val result = runCatching {
                        withContext(Dispatchers.IO) { fetchUpdateInfo(localVersion) }
                    }
                    result
                        .onSuccess { info ->
                            if (!pollingStoppedByUser) {
                                // Each outcome is dropped if the user dismissed during the fetch,
                                // so a late result cannot reopen the dialog.
                                if (info == null) applyNoUpdate(System.currentTimeMillis())
                                else applyUpdateInfo(info, System.currentTimeMillis())
                            }
                        }
                        .onFailure { error ->
                            if (error is CancellationException) throw error
                            if (!pollingStoppedByUser) applyCheckFailure(error, System.currentTimeMillis())
                        }
                    if (pollingStoppedByUser) break
                    // Keeps a fixed period from start to start: a fetch of 1,200 ms leads to a
                    // 3,800 ms delay, and a fetch longer than 5,000 ms leads to no delay.
                    val elapsed = System.currentTimeMillis() - startedAt
                    delay((CHECK_INTERVAL_MS - elapsed).coerceAtLeast(0L))
                }
            } finally {
                checkJob = null
            }
        }
    }

    /**
     * No-op when there is no update info or when the update is forced, so a forced dialog cannot
     * be closed this way.
     */
    fun dismissDialog() {
        val info = _uiState.value.info ?: return
        if (info.forceUpdate) return
        pollingStoppedByUser = true
        checkJob?.cancel()
        // Read before cancelling: the cancelled download returns silently, so this reset to Idle
        // with an empty status is the only state change the cancellation gets.
        val downloadingBeforeDismiss = _uiState.value.downloadState is AppUpdateDownloadState.Downloading
        if (downloadingBeforeDismiss) downloadJob?.cancel()
        _uiState.update {
            it.copy(
                checking = false,
                visible = false,
                downloadState = if (downloadingBeforeDismiss) AppUpdateDownloadState.Idle else it.downloadState,
                statusMessage = if (downloadingBeforeDismiss) "" else it.statusMessage
            )
        }
    }

    fun downloadLatest() {
        val info = _uiState.value.info ?: return
        val url = info.downloadUrl.trim()
        // A blank URL fails at once without starting a job, so the UI shows Failed instead of a
        // download that cannot start.
        if (url.isBlank()) {
            _uiState.update {
                it.copy(
                    downloadState = AppUpdateDownloadState.Failed("云端未提供可用下载链接", info.remoteVersion, info.downloadUrl),
                    statusMessage = "无法下载最新版"
                )
            }
            return
        }
        // Checked after the URL test, so a blank URL still reports failure while a real download
        // runs; otherwise duplicate taps are ignored.
        if (downloadJob?.isActive == true) return
        downloadJob = viewModelScope.launch {
            // Starts with null progress and total; publishProgress fills them in once the first
            // bytes arrive.
            _uiState.update {
                it.copy(
                    downloadState = AppUpdateDownloadState.Downloading(
                        progress = null,
                        downloadedBytes = 0L,
                        totalBytes = null,
                        remoteVersion = info.remoteVersion,
                        downloadUrl = url
                    ),
                    statusMessage = "正在下载最新版"
                )
            }
            val result = runCatching {
                withContext(Dispatchers.IO) { downloadApk(info) }
            }
            result.onSuccess { file ->
                downloadedFile = file
                pendingInstallFile = file
                waitingForInstallPermission = false
                _uiState.update {
                    it.copy(
                        downloadState = AppUpdateDownloadState.Downloaded(
                            file = file,
                            installToken = System.nanoTime(),
                            remoteVersion = info.remoteVersion,
                            downloadUrl = url
                        ),
                        statusMessage = "下载完成，正在打开安装程序"
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) return@launch
                _uiState.update {
                    it.copy(
                        downloadState = AppUpdateDownloadState.Failed(
                            message = readableMessage(error),
                            remoteVersion = info.remoteVersion,
                            downloadUrl = url
                        ),
                        statusMessage = ""
                    )
                }
            }
        }
    }

    /**
     * Does nothing unless the current download state is Downloaded; any failure is turned into a
     * Failed state with the same version and URL.
     */
    fun installDownloadedApk(activity: Activity) {
        val state = _uiState.value.downloadState as? AppUpdateDownloadState.Downloaded ?: return
        val file = pendingInstallFile ?: downloadedFile ?: state.file
        // A missing or zero-length file fails here before any permission or intent work.
        if (!file.exists() || file.length() <= 0L) {
            _uiState.update {
                it.copy(
                    downloadState = AppUpdateDownloadState.Failed(
                        message = "安装文件不存在或文件为空",
                        remoteVersion = state.remoteVersion,
                        downloadUrl = state.downloadUrl
                    ),
                    statusMessage = ""
                )
            }
            return
        }
        // Returns when this download's installer was already started and no permission request is
        // pending; a pending request lets the same token go through again.
        if (lastInstallStartedToken == state.installToken && !waitingForInstallPermission) return
        lastInstallStartedToken = state.installToken

        // From API 26 an app needs the per-app unknown-sources grant; without it the method opens
        // settings and returns instead of sending an install intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            waitingForInstallPermission = true
            pendingInstallFile = file
            _uiState.update {
                it.copy(statusMessage = "请允许本应用安装未知来源应用，授权后将继续安装")
            }
            // First tries the per-app settings page for this package, then the general security
            // settings, and only fails when neither can be opened.
            val modernIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            val opened = runCatching { activity.startActivity(modernIntent) }
            if (opened.isFailure) {
                val fallback = runCatching {
                    activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                }
                if (fallback.isFailure) {
                    waitingForInstallPermission = false
                    failInstall(
                        state = state,
                        message = "无法打开安装权限设置：${readableMessage(fallback.exceptionOrNull() ?: IllegalStateException(""))}"
                    )
                }
            }
            // The install itself happens later, when continuePendingInstall sees the grant.
            return
        }

        waitingForInstallPermission = false
        // The authority must match a FileProvider declared for this package whose paths include
        // filesDir/updates, or getUriForFile throws and the install fails with that message.
        val contentUriResult = runCatching {
            FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.update.fileprovider",
                file
            )
        }
        val contentUri = contentUriResult.getOrElse { error ->
            failInstall(state, "无法共享安装文件：${readableMessage(error)}")
            return
        }
        // ACTION_INSTALL_PACKAGE is tried first and ACTION_VIEW second; the loop stops at the
        // first intent that starts.
        val installIntents = listOf(
            Intent(Intent.ACTION_INSTALL_PACKAGE),
            Intent(Intent.ACTION_VIEW)
        ).onEach { intent ->
            intent.setDataAndType(contentUri, APK_MIME_TYPE)
            // Putting the URI in clipData as well as data makes the read-grant flag cover it for
            // whichever activity receives the intent.
            intent.clipData = ClipData.newRawUri("NorleTro update", contentUri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        var lastError: Throwable? = null
        for (intent in installIntents) {
            // Intents with no matching activity are skipped without being started, so lastError
            // stays null when nothing resolves.
            val targets = activity.packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            if (targets.isEmpty()) continue
            // Also grants read access by package to every resolved handler; each failure is
            // ignored, since the intent flag grants access anyway.
            targets.forEach { resolveInfo ->
                runCatching {
                    activity.grantUriPermission(
                        resolveInfo.activityInfo.packageName,
                        contentUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }
            val opened = runCatching { activity.startActivity(intent) }
            if (opened.isSuccess) return
            lastError = opened.exceptionOrNull()
        }
        // Null lastError means no intent resolved, reported the same way as
        // ActivityNotFoundException; any other error shows its own message.
        failInstall(
            state = state,
            message = when (val error = lastError) {
                null, is ActivityNotFoundException -> "系统没有可用的 APK 安装器"
                else -> readableMessage(error)
            }
        )
    }

    /**
     * Only acts while a permission request is pending and the grant is present (or the API is
     * below 26); otherwise it leaves the pending request in place for a later call.
     */
    fun continuePendingInstall(activity: Activity) {
        if (!waitingForInstallPermission) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()) {
            waitingForInstallPermission = false
            // Zeroing the token makes the duplicate check in installDownloadedApk pass, since
            // installToken from nanoTime is nonzero.
            lastInstallStartedToken = 0L
            installDownloadedApk(activity)
        }
    }

    /**
     * Clears the pending-permission flag so later calls with the same token are treated as already
     * handled.
     */
    private fun failInstall(state: AppUpdateDownloadState.Downloaded, message: String) {
        waitingForInstallPermission = false
        _uiState.update {
            it.copy(
                downloadState = AppUpdateDownloadState.Failed(
                    message = message,
                    remoteVersion = state.remoteVersion,
                    downloadUrl = state.downloadUrl
                ),
                statusMessage = ""
            )
        }
    }

    /**
     * Fills the dialog with the new info; when it equals the stored info by ==, the download state
     * and status are kept, so a Downloaded or Failed result survives each poll.
     */
    private fun applyUpdateInfo(info: AppUpdateInfo, checkedAt: Long) {
        if (pollingStoppedByUser) {
            _uiState.update {
                it.copy(checking = false, lastCheckedAt = checkedAt, errorMessage = "")
            }
            return
        }
        _uiState.update { current ->
            val sameVersion = current.info == info
            // A running download always keeps its state and message, even if the remote info
            // changed while it ran.
            val keepDownloading = current.downloadState is AppUpdateDownloadState.Downloading
            current.copy(
                checking = false,
                visible = true,
                info = info,
                downloadState = when {
                    keepDownloading -> current.downloadState
                    sameVersion -> current.downloadState
                    else -> AppUpdateDownloadState.Idle
                },
                statusMessage = when {
                    keepDownloading -> current.statusMessage
                    sameVersion -> current.statusMessage
                    else -> ""
                },
                lastCheckedAt = checkedAt,
                errorMessage = ""
            )
        }
    }

    /**
     * Hides the dialog and clears info when the remote version is not newer, except while a
     * download is running, where only the check fields change.
     */
    private fun applyNoUpdate(checkedAt: Long) {
        _uiState.update { current ->
            if (current.downloadState is AppUpdateDownloadState.Downloading) {
                current.copy(checking = false, lastCheckedAt = checkedAt, errorMessage = "")
            } else {
                current.copy(
                    checking = false,
                    visible = false,
                    info = null,
                    downloadState = AppUpdateDownloadState.Idle,
                    statusMessage = "",
                    lastCheckedAt = checkedAt,
                    errorMessage = ""
                )
            }
        }
    }

    /**
     * Keeps the dialog and info as they are and records the error in errorMessage; the status line
     * is cleared only when the dialog shows info and no download is running.
     */
    private fun applyCheckFailure(error: Throwable, checkedAt: Long) {
        if (pollingStoppedByUser) {
            _uiState.update {
                it.copy(checking = false, lastCheckedAt = checkedAt)
            }
            return
        }
        val message = readableMessage(error)
        _uiState.update { current ->
            current.copy(
                checking = false,
                statusMessage = if (
                    current.visible &&
                    current.info != null &&
                    current.downloadState !is AppUpdateDownloadState.Downloading
                ) "" else current.statusMessage,
                lastCheckedAt = checkedAt,
                errorMessage = message
            )
        }
    }

    /**
     * Blocking call, run on Dispatchers.IO by the loop; returns info only when the remote version
     * is strictly greater than localVersion, and null when equal or older.
     */
    internal fun fetchUpdateInfo(localVersion: String): AppUpdateInfo? {
        val request = Request.Builder()
            .url(buildConfigRequestUrl())
            .header("Cache-Control", "no-cache, no-store, max-age=0")
            .header("Pragma", "no-cache")
            .header("Accept", "text/plain,text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.5")
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 13; NorleTro) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36")
            .get()
            .build()
        // use closes the response body on every path, including the thrown IOExceptions.
        configClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("更新配置请求失败：" + response.code)
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) throw IOException("更新配置内容为空")
            // Throws when no candidate text parses; compareVersions also throws when either
            // version has no digits.
            val remote = parseRemoteConfig(body)
            if (compareVersions(remote.versionName, localVersion) > 0) {
                return AppUpdateInfo(
                    remoteVersion = remote.versionName,
                    rawVersion = remote.rawVersionName,
                    updateContent = remote.updateContent,
                    downloadUrl = remote.downloadUrl,
                    forceUpdate = remote.forceUpdate
                )
            }
            return null
        }
    }

    /**
     * Blocking network and disk work in a suspend function; ensureActive between chunks makes
     * cancelling the download job stop the copy loop with CancellationException.
     */
    internal suspend fun downloadApk(info: AppUpdateInfo): File {
        val url = info.downloadUrl.trim()
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .header("User-Agent", "NorleTro-Android-Updater")
            .get()
            .build()
        downloadClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("下载请求失败：${response.code}")
            val body = response.body ?: throw IOException("下载响应为空")
            // contentLength is -1 when unknown; mapping it to null makes progress null so the UI
            // can show an indeterminate bar.
            val total = body.contentLength().takeIf { it > 0L }
            val updateDir = File(app.filesDir, "updates")
            if (!updateDir.exists() && !updateDir.mkdirs()) throw IOException("无法创建下载目录")
            // Version "v2 beta" becomes "v2_beta" and a millisecond timestamp is appended, so each
            // download gets its own file name.
            val targetFile = File(updateDir, "NorleTro_${info.remoteVersion.sanitizeFileName()}_${System.currentTimeMillis()}.apk")
            // Bytes go to a ".download" file first, so the target name exists only after the body
            // was fully read.
            val tempFile = File(updateDir, "${targetFile.name}.download")
            if (tempFile.exists()) tempFile.delete()
            var downloaded = 0L
            var lastProgressAt = 0L
            body.byteStream().use { input ->
                tempFile.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        val now = System.currentTimeMillis()
                        // Publishes at most once per PROGRESS_INTERVAL_MS, plus when the count
                        // reaches the known total; the first chunk always publishes because
                        // lastProgressAt starts at 0.
                        if (now - lastProgressAt >= PROGRESS_INTERVAL_MS || total == downloaded) {
                            lastProgressAt = now
                            publishProgress(downloaded, total, info.remoteVersion, url)
                        }
                    }
                    output.flush()
                }
            }
            // A body with zero bytes is removed and reported instead of yielding an empty APK.
            if (downloaded <= 0L) {
                tempFile.delete()
                throw IOException("下载文件为空")
            }
            if (targetFile.exists()) targetFile.delete()
            // If rename fails the file is copied and the temp file deleted, so the target still
            // ends up complete.
            if (!tempFile.renameTo(targetFile)) {
                tempFile.copyTo(targetFile, overwrite = true)
                tempFile.delete()
            }
            // Final publish after the loop, so the last shown progress matches the full byte count
            // before Downloaded replaces it.
            publishProgress(downloaded, total, info.remoteVersion, url)
            return targetFile
        }
    }

    /**
     * Switches to the main dispatcher and only rewrites the state when it is Downloading or Idle,
     * so a Downloaded or Failed state is never replaced by progress.
     */
    private suspend fun publishProgress(
        downloadedBytes: Long,
        totalBytes: Long?,
        remoteVersion: String,
        downloadUrl: String
    ) {
        withContext(Dispatchers.Main) {
            // Fraction of a known positive total, clamped to 0..1: 3,000,000 of 12,000,000 bytes
            // gives 0.25.
            val progress = totalBytes?.takeIf { it > 0L }?.let {
                (downloadedBytes.toDouble() / it.toDouble()).toFloat().coerceIn(0f, 1f)
            }
            _uiState.update {
                if (it.downloadState is AppUpdateDownloadState.Downloading || it.downloadState is AppUpdateDownloadState.Idle) {
                    it.copy(
                        downloadState = AppUpdateDownloadState.Downloading(
                            progress = progress,
                            downloadedBytes = downloadedBytes,
                            totalBytes = totalBytes,
                            remoteVersion = remoteVersion,
                            downloadUrl = downloadUrl
                        ),
                        statusMessage = "正在下载最新版"
                    )
                } else it
            }
        }
    }

    /**
     * Parses every candidate rendering of the body and keeps the richest: non-empty content first,
     * then the longer download URL, then the longer content.
     */
    private fun parseRemoteConfig(text: String): RemoteUpdateConfig {
        val candidates = buildConfigCandidates(text)
        val parsed = mutableListOf<RemoteUpdateConfig>()
        var lastError: Throwable? = null
        for (candidate in candidates) {
            runCatching { parseRemoteConfigCandidate(candidate) }
                .onSuccess { parsed.add(it) }
                .onFailure { lastError = it }
        }
        return parsed.maxWithOrNull(
            compareBy<RemoteUpdateConfig> { if (it.updateContent.isNotBlank()) 1 else 0 }
                .thenBy { it.downloadUrl.length }
                .thenBy { it.updateContent.length }
        ) ?: throw IOException(lastError?.message ?: "未找到可解析的更新配置")
    }

    /**
     * The version is the first non-blank line after its label; a missing or digit-free version
     * throws, while content, URL and force flag may be empty.
     */
    private fun parseRemoteConfigCandidate(text: String): RemoteUpdateConfig {
        val fields = parseLabeledFields(text)
        val rawVersion = fields[FIELD_VERSION]
            .orEmpty()
            .lineSequence()
            .firstOrNull { it.trim().isNotEmpty() }
            ?.trim()
            .orEmpty()
        if (rawVersion.isBlank()) throw IOException("缺少软件版本")
        val versionName = extractVersionName(rawVersion)
            ?: throw IOException("软件版本格式异常")
        val updateContent = fields[FIELD_CONTENT].orEmpty().normalizeUpdateContent()
        val downloadUrl = cleanDownloadUrl(fields[FIELD_DOWNLOAD].orEmpty())
        val forceUpdate = parseForceUpdate(fields[FIELD_FORCE].orEmpty())
        return RemoteUpdateConfig(
            rawVersionName = rawVersion,
            versionName = versionName,
            updateContent = updateContent,
            downloadUrl = downloadUrl,
            forceUpdate = forceUpdate
        )
    }

    /**
     * Builds six renderings of the body: raw, escape-decoded, URL-decoded, two HTML-to-text forms
     * and a tag-stripped form; only those that contain the version label survive.
     */
    private fun buildConfigCandidates(text: String): List<String> {
        val codeDecoded = text.decodeEscapedText()
        val urlDecoded = decodeUrlText(codeDecoded)
        return listOf(
            text,
            codeDecoded,
            urlDecoded,
            htmlToPlainText(codeDecoded),
            codeDecoded.stripHtml(),
            htmlToPlainText(urlDecoded)
        )
            .map { it.stabilizeConfigText() }
            .filter { it.contains(FIELD_VERSION) }
            .distinct()
            .ifEmpty { listOf(codeDecoded.stabilizeConfigText()) }
    }

    /**
     * Splits text at each label; a value runs from the end of its label match to the start of the
     * next label, or to the end of the text.
     */
    private fun parseLabeledFields(text: String): Map<String, String> {
        val normalized = text.stabilizeConfigText()
        val matches = FIELD_PATTERN.findAll(normalized).toList()
        if (matches.isEmpty()) return emptyMap()

        val result = linkedMapOf<String, String>()
        // For "X：1.2 Y：fix" with X and Y as labels, X gets "1.2" and Y gets "fix"; a repeated
        // label keeps its last value.
        matches.forEachIndexed { index, match ->
            val key = match.groupValues[1]
            val valueStart = match.range.last + 1
            val valueEnd = matches.getOrNull(index + 1)?.range?.first ?: normalized.length
            if (valueEnd >= valueStart) {
                result[key] = normalized
                    .substring(valueStart, valueEnd)
                    .trimBoundaryLineBreaks()
                    .trimFieldJunk()
            }
        }
        return result
    }

    /**
     * Puts each label on its own line followed by a full-width colon, turns block tags and
     * carriage returns into newlines and collapses runs of spaces and tabs.
     */
    private fun String.stabilizeConfigText(): String {
        return normalizeLineBreakMarkers()
            .replace(Regex("</?(p|div|li|ul|ol|section|article|h[1-6]|tr|td|th|pre|textarea)\\b[^>]*>", RegexOption.IGNORE_CASE), "\n")
            .replace('\r', '\n')
            .let { value ->
                REMOTE_FIELDS.fold(value) { result, key ->
                    result.replace(Regex("\\s*" + Regex.escape(key) + "\\s*[：:]?"), "\n" + key + "：")
                }
            }
            .replace(Regex("[\\t ]+"), " ")
            .trim()
    }

    /**
     * Turns the content field into one item per line: tags become newlines, numbered items are
     * split, every line is trimmed and runs of empty lines are collapsed.
     */
    private fun String.normalizeUpdateContent(): String {
        return decodeEscapedText()
            .normalizeLineBreakMarkers()
            .replace(Regex("</?(p|div|li|ul|ol|section|article|h[1-6]|tr|td|th|pre|textarea)\\b[^>]*>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), "\n")
            .replace('\r', '\n')
            .restoreUpdateContentLineBreaks()
            .lines()
            .joinToString(separator = "\n") { line -> line.trim() }
            .replace(Regex("\n{2,}"), "\n")
            .trimBoundaryLineBreaks()
    }

    /**
     * Removes BOM and zero-width spaces, turns non-breaking spaces into spaces, and turns literal
     * backslash escapes, br tags (also in entity form) and closing p and div tags into newlines.
     */
    private fun String.normalizeLineBreakMarkers(): String {
        return this
            .replace("\uFEFF", "")
            .replace("\u200B", "")
            .replace("\u00A0", " ")
            .replace("\\r\\n", "\n")
            .replace("\\n", "\n")
            .replace("\\r", "\n")
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("&lt;br\\s*/?&gt;", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("""</p\s*>""", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("""</div\s*>""", RegexOption.IGNORE_CASE), "\n")
    }

    /**
     * Starts a new line before a number of one or two digits followed by a list mark, so "fixes
     * 1.crash 2.lag" becomes three lines, while the negative lookahead leaves "version 1.5"
     * intact.
     */
    private fun String.restoreUpdateContentLineBreaks(): String {
        return this
            .replace(Regex("[\\t ]+"), " ")
            .replace(Regex(" (?=\\d{1,2}[.、．](?!\\d))"), "\n")
    }

    private fun String.decodeEscapedText(): String {
        return replace("\\/", "/")
            .replace("\\r\\n", "\n")
            .replace("\\n", "\n")
            .replace("\\r", "\n")
            .replace("\\t", "\t")
            .replace(Regex("\\\\u([0-9a-fA-F]{4})")) { match ->
                match.groupValues[1].toInt(16).toChar().toString()
            }
    }

    /**
     * URLDecoder also turns '+' into a space; on malformed percent sequences the input is returned
     * unchanged.
     */
    private fun decodeUrlText(value: String): String {
        return runCatching { URLDecoder.decode(value, Charsets.UTF_8.name()) }.getOrDefault(value)
    }

    private fun htmlToPlainText(value: String): String {
        val source = value.normalizeLineBreakMarkers().replace(Regex("", RegexOption.IGNORE_CASE), "")
        // Uses the platform HTML parser in legacy mode, which resolves entities and drops tags.
        return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY).toString()
    }

    /**
     * Removes script and style blocks with their contents, then replaces every remaining tag with
     * a newline.
     */
    private fun String.stripHtml(): String {
        return normalizeLineBreakMarkers()
            .replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<style[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("</?(p|div|li|ul|ol|section|article|h[1-6]|tr|td|th|pre|textarea)\\b[^>]*>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), "\n")
    }

    private fun cleanDownloadUrl(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return ""
        return Regex("""https?://[^\s，。；;）)】\]"'<>]+""", RegexOption.IGNORE_CASE)
            .find(trimmed)?.value?.trim()?.trimEnd('.', ',', '!', '?', ':') ?: ""
    }

    /**
     * Reads the first non-blank line in lower case; negative forms are tested before positive
     * ones, so a negating prefix wins, and anything unrecognized counts as not forced.
     */
    private fun parseForceUpdate(raw: String): Boolean {
        val value = raw.trim().lineSequence().firstOrNull { it.trim().isNotEmpty() }?.trim().orEmpty()
            .lowercase(Locale.ROOT)
        return when {
            value.isBlank() -> false
            value.startsWith("否") || value.startsWith("不") || value.startsWith("no") ||
                value == "false" || value == "0" || value == "n" || value == "off" -> false
            value.startsWith("是") || value == "true" || value == "1" || value == "yes" || value == "y" -> true
            "强制" in value && "不" !in value -> true
            else -> false
        }
    }

    /**
     * Takes the first run of digits joined by ASCII or full-width dots and drops leading zeros per
     * part: "V01.002.3 beta" gives "1.2.3" and "00" gives "0".
     */
    private fun extractVersionName(raw: String): String? {
        val match = Regex("\\d+(?:[.．]\\d+)*").find(raw) ?: return null
        return Regex("[.．]").split(match.value).joinToString(".") { it.trimStart('0').ifBlank { "0" } }
    }

    /**
     * Missing trailing parts count as zero, so "1.2" equals "1.2.0"; BigInteger parts mean very
     * long numeric parts compare without overflow.
     */
    private fun compareVersions(remote: String, local: String): Int {
        val remoteParts = remote.versionParts() ?: throw IOException("云端版本格式异常")
        val localParts = local.versionParts() ?: throw IOException("本地版本格式异常")
        val maxSize = maxOf(remoteParts.size, localParts.size)
        for (i in 0 until maxSize) {
            val remotePart = remoteParts.getOrElse(i) { BigInteger.ZERO }
            val localPart = localParts.getOrElse(i) { BigInteger.ZERO }
            val result = remotePart.compareTo(localPart)
            if (result != 0) return result
        }
        return 0
    }

    /**
     * "1.2.3-debug" gives [1, 2, 3]; text with no digits gives null, which compareVersions turns
     * into an IOException.
     */
    private fun String.versionParts(): List<BigInteger>? {
        val normalized = extractVersionName(this) ?: return null
        return normalized.split('.').map { BigInteger(it) }
    }

    /**
     * Appends a timestamp query parameter, with '&' when the URL already has a query and '?'
     * otherwise, so each poll has a new URL and skips HTTP caches.
     */
    private fun buildConfigRequestUrl(): String {
        val glue = if ('?' in configUrl) "&" else "?"
        return "$configUrl${glue}_norletro_cache_bust=${System.currentTimeMillis()}"
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore and hyphen; only an empty
     * input becomes "latest", since replacements never produce blank text.
     */
    private fun String.sanitizeFileName(): String {
        return replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "latest" }
    }

    /**
     * Strips leading and trailing whitespace, line breaks included, and leaves inner line breaks
     * of multi-line values in place.
     */
    private fun String.trimBoundaryLineBreaks(): String {
        var start = 0
        var end = length
        while (start < end && (this[start] == '\r' || this[start] == '\n' || this[start].isWhitespace())) start++
        while (end > start && (this[end - 1] == '\r' || this[end - 1] == '\n' || this[end - 1].isWhitespace())) end--
        return substring(start, end)
    }

    /**
     * Removes surrounding quotes or backticks and a leading colon left over from the label,
     * trimming again after each step.
     */
    private fun String.trimFieldJunk(): String {
        return trim()
            .trim('"', '\'', '`')
            .trim()
            .replace(Regex("^[：:]+"), "")
            .trim()
    }

    /**
     * Falls back to a fixed text when the throwable has no message or only whitespace.
     */
    private fun readableMessage(error: Throwable): String {
        return error.message?.takeIf { it.isNotBlank() } ?: "未知错误"
    }

    companion object {
        // Remote update config, polled every CHECK_INTERVAL_MS.
        private const val UPDATE_CONFIG_URL = "https://files.example/app-update"

        // Labels of the fields in the remote update config.
        private const val FIELD_VERSION = "软件版本"
        private const val FIELD_CONTENT = "更新内容"
        private const val FIELD_DOWNLOAD = "下载链接"
        private const val FIELD_FORCE = "是否强制更新"
        private val REMOTE_FIELDS = listOf(FIELD_VERSION, FIELD_CONTENT, FIELD_DOWNLOAD, FIELD_FORCE)
        /**
         * Group 1 captures which label matched; optional whitespace and an ASCII or full-width
         * colon after it belong to the match, so they are not part of the value.
         */
        private val FIELD_PATTERN = Regex("(" + REMOTE_FIELDS.joinToString("|") { Regex.escape(it) } + ")\\s*[：:]?")

        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val CONFIG_TIMEOUT_MS = 5_000L
        /**
         * Time from the start of one check to the start of the next; it equals the config call
         * timeout, so a slow fetch leads straight to the next check.
         */
        private const val CHECK_INTERVAL_MS = 5_000L
        /**
         * Lower bound between progress updates during download, which limits StateFlow emissions
         * to about five per second.
         */
        private const val PROGRESS_INTERVAL_MS = 200L
        private const val DOWNLOAD_CONNECT_TIMEOUT_MS = 15_000L
        private const val DOWNLOAD_READ_TIMEOUT_MS = 30_000L
        private const val DOWNLOAD_WRITE_TIMEOUT_MS = 30_000L
        internal val UPDATE_CONTENT_LIST_LINE_PATTERN = Regex("")
    }
}
