/*
 * Imports an APK from a content URI or a local path, inspects its zip entries without running any
 * of its code, and turns what it finds into an ApkAnalysisResult and plain-text reports.
 * importAndAnalyze picks a display name and either reads the file in place or copies the stream
 * into the cache. analyzeFile then reads the manifest, DEX, native library and asset bytes, pulls
 * printable strings out of them, and derives permissions, endpoints, domains, suspicious signals
 * and risk findings from that string pool. render and renderTool only reformat a finished result.
 * Every report shares one header and "title=count" sections followed by at most a limit of values.
 */
package com.norletro.ai.agent

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.zip.ZipFile

/**
 * Keeps only the Context, which supplies the cache directory and ContentResolver, so each call
 * builds its analysis from scratch.
 */
class AngrApkAnalyzer(
    private val context: Context,
) {
    /**
     * The name is chosen in this order: the caller's displayName, the direct file's name, the
     * provider's display name, and finally "imported.apk". Failed checks throw
     * IllegalArgumentException from require. The result is saved only after analysis succeeds.
     */
    fun importAndAnalyze(uriText: String, displayName: String = ""): ApkAnalysisResult {
        val cleanUri = uriText.trim()
        val uri = Uri.parse(cleanUri)
        // Non-null only for file: URIs and bare absolute paths; such files are analyzed where they
        // lie, and everything else goes through copyToCache.
        val directFile = directApkFile(cleanUri, uri)
        val safeName = displayName.ifBlank {
            directFile?.name ?: resolveDisplayName(uri).ifBlank { "imported.apk" }
        }
        val source = when {
            directFile != null -> {
                require(directFile.exists() && directFile.isFile) { "APK 路径不存在或不是文件：${directFile.absolutePath}" }
                require(directFile.extension.equals("apk", ignoreCase = true)) { "APK 路径必须指向 .apk 文件" }
                directFile
            }
            else -> copyToCache(uri, safeName)
        }
        // The trimmed input text becomes result.uri even when a cached copy is the file actually
        // analyzed.
        val result = analyzeFile(source, cleanUri, safeName)
        // Stores the rendered full report next to the uri and name, so later lookups do not have
        // to rescan the APK.
        ImportedApkStore.save(context, result.uri, result.name, render(result))
        return result
    }

    /**
     * Uri.parse("/sdcard/a.apk") has no scheme, so the leading slash decides that case.
     * "relative/a.apk" also has no scheme but returns null, as do content: and http: URIs.
     */
    private fun directApkFile(rawText: String, uri: Uri): File? {
        return when (uri.scheme) {
            "file" -> uri.path?.let(::File)
            null -> if (rawText.startsWith('/')) File(rawText) else null
            else -> null
        }
    }

    /**
     * Full report with fixed per-section caps of 30 to 80 lines, independent of renderTool's
     * limit.
     */
    fun render(result: ApkAnalysisResult): String {
        val out = StringBuilder()
        appendHeader(out, result)
        out.appendLine("dex=${result.dexFiles.size}")
        result.dexFiles.forEach { dex ->
            out.appendLine(
                "${dex.name}: strings=${dex.stringCount}, types=${dex.typeCount}, fields=${dex.fieldCount}, " +
                    "methods=${dex.methodCount}, classes=${dex.classCount}, size=${formatBytes(dex.fileSize)}",
            )
        }
        appendSection(out, "permissions", result.permissions, 60)
        appendSection(out, "nativeLibraries", result.nativeLibraries, 60)
        appendSection(out, "certificates", result.certificates, 30)
        appendSection(out, "networkEndpoints", result.networkEndpoints, 60)
        appendSection(out, "domains", result.domains, 60)
        appendSection(out, "suspiciousSignals", result.suspiciousSignals, 80)
        appendSection(out, "highRiskFindings", result.highRiskFindings, 60)
        appendSection(out, "manifestStrings", result.manifestStrings, 80)
        appendSection(out, "assetHighlights", result.assetHighlights, 80)
        out.appendLine("agentUsage=/analyze_apk 可重新分析当前导入 APK；/apk_manifest_scan、/apk_dex_summary、/apk_string_search、/apk_network_scan、/apk_native_scan、/apk_risk_scan、/apk_file_inventory 可分别执行无 Python 环境的专项逆向检查。")
        // trim drops the newline left by the last appendLine.
        return out.toString().trim()
    }

    /**
     * limit is clamped, so 5 becomes 10 and 5000 becomes 1000. Any unrecognised mode falls back to
     * the full render. The dex mode ignores the limit and caps its hints at 100.
     */
    fun renderTool(mode: String, result: ApkAnalysisResult, query: String = "", limit: Int = 200): String {
        val safeLimit = limit.coerceIn(10, 1000)
        return when (mode) {
            "manifest" -> renderManifestTool(result, safeLimit)
            "dex" -> renderDexTool(result)
            "strings" -> renderStringTool(result, query, safeLimit)
            "network" -> renderNetworkTool(result, safeLimit)
            "native" -> renderNativeTool(result, safeLimit)
            "risk" -> renderRiskTool(result, safeLimit)
            "inventory" -> renderInventoryTool(result, safeLimit)
            else -> render(result)
        }
    }

    private fun renderManifestTool(result: ApkAnalysisResult, limit: Int): String {
        // Keeps manifest strings that contain any componentHints word, case-insensitively, as a
        // rough list of declared components.
        val manifestComponents = result.manifestStrings.filter { line ->
            componentHints.any { hint -> line.contains(hint, ignoreCase = true) }
        }
        val out = StringBuilder()
        appendHeader(out, result)
        out.appendLine("tool=apk_manifest_scan")
        appendSection(out, "permissions", result.permissions, limit)
        appendSection(out, "manifestComponents", manifestComponents, limit)
        appendSection(out, "manifestStrings", result.manifestStrings, limit)
        appendSection(out, "manifestRiskHints", manifestRiskHints(result.permissions, result.manifestStrings), limit)
        return out.toString().trim()
    }

    private fun renderDexTool(result: ApkAnalysisResult): String {
        // Summed as Long so that several large DEX counts cannot overflow Int.
        val totalDexStrings = result.dexFiles.sumOf { it.stringCount.toLong() }
        val totalMethods = result.dexFiles.sumOf { it.methodCount.toLong() }
        val totalClasses = result.dexFiles.sumOf { it.classCount.toLong() }
        val out = StringBuilder()
        appendHeader(out, result)
        out.appendLine("tool=apk_dex_summary")
        out.appendLine("dexFiles=${result.dexFiles.size}")
        out.appendLine("totalMethods=$totalMethods")
        out.appendLine("totalClasses=$totalClasses")
        out.appendLine("totalDexStrings=$totalDexStrings")
        result.dexFiles.forEach { dex ->
            out.appendLine(
                "${dex.name}: methods=${dex.methodCount}, classes=${dex.classCount}, " +
                    "strings=${dex.stringCount}, fields=${dex.fieldCount}, types=${dex.typeCount}, " +
                    "fileSize=${formatBytes(dex.fileSize)}",
            )
        }
        appendSection(out, "dexRiskHints", dexRiskHints(result.dexFiles, result.suspiciousSignals), 100)
        return out.toString().trim()
    }

    private fun renderStringTool(result: ApkAnalysisResult, query: String, limit: Int): String {
        val clean = query.trim()
        // With no query, suspicious signals and endpoints come first, then up to limit pool
        // strings of 4 to 160 characters. distinct and appendSection's cap later trim the combined
        // list, so at most limit lines are printed.
        val matches = if (clean.isBlank()) {
            result.suspiciousSignals + result.networkEndpoints + result.allStrings.filter { it.length in 4..160 }.take(limit)
        } else {
            // A non-blank query is a case-insensitive substring match over the whole stored pool,
            // which holds at most 5000 strings.
            result.allStrings.filter { it.contains(clean, ignoreCase = true) }
        }
        val out = StringBuilder()
        appendHeader(out, result)
        out.appendLine("tool=apk_string_search")
        out.appendLine("query=${clean.ifBlank { "<interesting>" }}")
        appendSection(out, "matches", matches.distinct(), limit)
        return out.toString().trim()
    }

    private fun renderNetworkTool(result: ApkAnalysisResult, limit: Int): String {
        val http = result.networkEndpoints.filter { it.startsWith("http://", ignoreCase = true) }
        val https = result.networkEndpoints.filter { it.startsWith("https://", ignoreCase = true) }
        // Scans the full string pool, not just endpoints, for any networkHints substring, ignoring
        // case.
        val networkApis = result.allStrings.filter { line -> networkHints.any { hint -> line.contains(hint, ignoreCase = true) } }
        val out = StringBuilder()
        appendHeader(out, result)
        out.appendLine("tool=apk_network_scan")
        out.appendLine("httpEndpoints=${http.size}")
        out.appendLine("httpsEndpoints=${https.size}")
        appendSection(out, "http", http, limit)
        appendSection(out, "https", https, limit)
        appendSection(out, "domains", result.domains, limit)
        appendSection(out, "networkApiHints", networkApis.distinct(), limit)
        return out.toString().trim()
    }

    private fun renderNativeTool(result: ApkAnalysisResult, limit: Int): String {
        // "lib/arm64-v8a/libx.so" groups under "arm64-v8a". "lib/libx.so" has no folder after
        // "lib/", so substringBefore finds no '/' and the group is "unknown".
        val abiGroups = result.nativeLibraries
            .groupBy { path -> path.substringAfter("lib/", missingDelimiterValue = "unknown").substringBefore('/', missingDelimiterValue = "unknown") }
            .map { (abi, libs) -> "$abi=${libs.size}: ${libs.joinToString(", ")}" }
        val nativeSignals = result.allStrings.filter { line -> nativeHints.any { hint -> line.contains(hint, ignoreCase = true) } }
        val out = StringBuilder()
        appendHeader(out, result)
        out.appendLine("tool=apk_native_scan")
        appendSection(out, "abiGroups", abiGroups, limit)
        appendSection(out, "nativeLibraries", result.nativeLibraries, limit)
        appendSection(out, "nativeSignals", nativeSignals.distinct(), limit)
        return out.toString().trim()
    }

    private fun renderRiskTool(result: ApkAnalysisResult, limit: Int): String {
        val out = StringBuilder()
        appendHeader(out, result)
        out.appendLine("tool=apk_risk_scan")
        appendSection(out, "highRiskFindings", result.highRiskFindings, limit)
        appendSection(out, "suspiciousSignals", result.suspiciousSignals, limit)
        // Suffix match, so "android.permission.CAMERA" counts because it ends with "CAMERA".
        appendSection(out, "highRiskPermissions", result.permissions.filter { p -> highRiskPermissions.any { p.endsWith(it) } }, limit)
        appendSection(out, "plainHttpEndpoints", result.networkEndpoints.filter { it.startsWith("http://", ignoreCase = true) }, limit)
        return out.toString().trim()
    }

    private fun renderInventoryTool(result: ApkAnalysisResult, limit: Int): String {
        // The first matching branch wins. "assets/a.dex" therefore counts as dex, not assets.
        // Groups come out as sorted "group=count" strings.
        val grouped = result.entryNames.groupBy { name ->
            val lower = name.lowercase()
            when {
                lower == "androidmanifest.xml" -> "manifest"
                lower.endsWith(".dex") -> "dex"
                lower.startsWith("lib/") -> "native"
                lower.startsWith("assets/") -> "assets"
                lower.startsWith("res/") -> "res"
                lower.startsWith("meta-inf/") -> "signature"
                else -> "other"
            }
        }.map { (group, names) -> "$group=${names.size}" }.sorted()
        val out = StringBuilder()
        appendHeader(out, result)
        out.appendLine("tool=apk_file_inventory")
        // The group list has a fixed cap of 40 lines; only the entry list follows limit.
        appendSection(out, "groups", grouped, 40)
        appendSection(out, "entries", result.entryNames, limit)
        return out.toString().trim()
    }

    /**
     * Shared opening lines of every report, so that all tool outputs identify the same APK by
     * name, size and hash.
     */
    private fun appendHeader(out: StringBuilder, result: ApkAnalysisResult) {
        out.appendLine("APK=${result.name}")
        out.appendLine("size=${formatBytes(result.sizeBytes)}")
        out.appendLine("sha256=${result.sha256}")
        out.appendLine("entries=${result.entryCount}")
    }

    /**
     * The count is the full size even when the list is cut. For example, 250 values with limit 60
     * print "title=250" followed by 60 lines.
     */
    private fun appendSection(out: StringBuilder, title: String, values: List<String>, limit: Int) {
        out.appendLine("$title=${values.size}")
        values.take(limit).forEach { out.appendLine(it) }
    }

    /**
     * Works in a single pass over the sorted entries. Each entry lands in at most one branch, in
     * the order manifest, any ".dex", "lib/…/.so", META-INF signature files, then assets or
     * res/raw. Because of that order, a ".dex" under assets/ goes to the DEX branch. Byte reads
     * are capped per kind: 4 MB for the manifest, 64 MB for DEX, and 1 MB for .so. Assets are
     * capped at 512 KB, and the native and asset branches skip entries whose declared size is
     * unknown (-1) or larger than the cap.
     */
    private fun analyzeFile(file: File, uriText: String, name: String): ApkAnalysisResult {
        val dexFiles = mutableListOf<DexSummary>()
        val nativeLibraries = linkedSetOf<String>()
        val certificates = linkedSetOf<String>()
        val manifestStrings = linkedSetOf<String>()
        val assetHighlights = linkedSetOf<String>()
        val entryNames = mutableListOf<String>()
        val allStrings = linkedSetOf<String>()
        var entryCount = 0
        ZipFile(file).use { zip ->
            val entries = Collections.list(zip.entries()).sortedBy { it.name }
            // Counts directories too, while entryNames below holds only files.
            entryCount = entries.size
            entries.forEach { entry ->
                val entryName = entry.name
                val lower = entryName.lowercase()
                if (!entry.isDirectory) entryNames += entryName
                when {
                    lower == "androidmanifest.xml" -> {
                        // The binary manifest is only mined for readable runs; it is not parsed as
                        // XML.
                        manifestStrings += zip.getInputStream(entry).use { readBytesLimited(it, 4 * 1024 * 1024) }
                            .extractStrings(900)
                    }
                    lower.endsWith(".dex") -> {
                        val bytes = zip.getInputStream(entry).use { readBytesLimited(it, 64 * 1024 * 1024) }
                        // The zip entry size is passed as a fallback in case the header is too
                        // short to hold its own file size.
                        dexFiles += analyzeDex(entryName, bytes, entry.size)
                        allStrings += bytes.extractStrings(1800)
                    }
                    lower.startsWith("lib/") && lower.endsWith(".so") -> {
                        nativeLibraries += entryName
                        if (entry.size in 1..1024 * 1024) {
                            val bytes = zip.getInputStream(entry).use { readBytesLimited(it, 1024 * 1024) }
                            allStrings += bytes.extractStrings(500)
                        }
                    }
                    // Signature files are recorded by name only and are not parsed.
                    lower.startsWith("meta-inf/") && (lower.endsWith(".rsa") || lower.endsWith(".dsa") || lower.endsWith(".ec") || lower.endsWith(".sf")) -> {
                        certificates += entryName
                    }
                    lower.startsWith("assets/") || lower.startsWith("res/raw/") -> {
                        if (!entry.isDirectory) assetHighlights += entryName
                        if (!entry.isDirectory && entry.size in 1..512 * 1024) {
                            val bytes = zip.getInputStream(entry).use { readBytesLimited(it, 512 * 1024) }
                            allStrings += bytes.extractStrings(320)
                        }
                    }
                }
            }
        }
        // Manifest strings come first, so they win the first-seen slot, and trimming can merge
        // strings that differed only in surrounding spaces.
        val cleanStrings = (manifestStrings + allStrings)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        // permissionRegex accepts only upper-case, digit and underscore names, so custom
        // lower-case permissions are not listed.
        val permissions = cleanStrings
            .flatMap { value -> permissionRegex.findAll(value).map { it.value }.toList() }
            .distinct()
            .sorted()
        val endpoints = cleanStrings
            .flatMap { value -> endpointRegex.findAll(value).map { it.value.trimEnd('.', ',', ';', ')', ']', '}', '"', '\'', '<') }.toList() }
            .distinct()
            .sorted()
            .take(800)
        val domains = endpoints
            .mapNotNull { endpoint -> domainRegex.find(endpoint)?.groupValues?.getOrNull(1) }
            .map { it.lowercase() }
            .distinct()
            .sorted()
        val suspicious = collectSuspiciousSignals(cleanStrings, dexFiles, nativeLibraries.toList(), assetHighlights.toList())
        // Must follow collectSuspiciousSignals, because several findings are detected by searching
        // the signal text.
        val risks = collectRiskFindings(permissions, endpoints, suspicious, dexFiles, nativeLibraries.toList(), certificates.toList())
        // Permissions, endpoints and signals were derived from the uncapped pool. The manifest,
        // asset, entry and string lists are cut only here, when stored.
        return ApkAnalysisResult(
            uri = uriText,
            name = name,
            sizeBytes = file.length(),
            sha256 = sha256(file),
            entryCount = entryCount,
            dexFiles = dexFiles,
            permissions = permissions,
            nativeLibraries = nativeLibraries.toList(),
            certificates = certificates.toList(),
            manifestStrings = filterUsefulManifestStrings(manifestStrings).take(800),
            networkEndpoints = endpoints,
            domains = domains,
            suspiciousSignals = suspicious,
            highRiskFindings = risks,
            assetHighlights = assetHighlights.toList().take(400),
            entryNames = entryNames.take(3000),
            allStrings = cleanStrings.take(5000),
        )
    }

    // Reads the file size and id-table counts from the DEX header.
    private fun analyzeDex(name: String, bytes: ByteArray, fallbackSize: Long): DexSummary {
        // Offsets follow the standard DEX header layout. Each field needs its offset plus 4 bytes,
        // for example 36 for the file size at 32. A short header leaves that count at 0, or uses
        // fallbackSize for the size.
        return DexSummary(
            name = name,
            fileSize = if (bytes.size >= 36) bytes.u4(32) else fallbackSize,
            stringCount = if (bytes.size >= 60) bytes.u4(56).toIntSafe() else 0,
            typeCount = if (bytes.size >= 68) bytes.u4(64).toIntSafe() else 0,
            fieldCount = if (bytes.size >= 84) bytes.u4(80).toIntSafe() else 0,
            methodCount = if (bytes.size >= 92) bytes.u4(88).toIntSafe() else 0,
            classCount = if (bytes.size >= 100) bytes.u4(96).toIntSafe() else 0,
        )
    }

    /**
     * Structural signals come first, then one entry per pattern, in suspiciousPatterns order. Each
     * pattern entry is built from the first matching string only, cut to 180 characters. For
     * example, "javax.crypto.Cipher" yields "javax.crypto => javax.crypto.Cipher".
     */
    private fun collectSuspiciousSignals(
        strings: List<String>,
        dexFiles: List<DexSummary>,
        nativeLibraries: List<String>,
        assetHighlights: List<String>,
    ): List<String> {
        val signals = linkedSetOf<String>()
        if (dexFiles.size > 1) signals += "multi_dex=${dexFiles.size}"
        if (nativeLibraries.isNotEmpty()) signals += "native_code=${nativeLibraries.size}"
        // The asset list only holds entries that reached the asset branch, so this tests .jar, .so
        // and .apk files there, plus any .dex that the earlier branch order let through.
        if (assetHighlights.any { it.endsWith(".dex", true) || it.endsWith(".jar", true) || it.endsWith(".so", true) || it.endsWith(".apk", true) }) {
            signals += "executable_payload_in_assets"
        }
        suspiciousPatterns.forEach { pattern ->
            // "su" is a signal only as the command itself or a path to it, not inside words like "result".
            strings.firstOrNull { if (pattern == "su") it == "su" || it.endsWith("/su") else it.contains(pattern, ignoreCase = true) }?.let { signals += "$pattern => ${it.take(180)}" }
        }
        return signals.toList()
    }

    /**
     * Findings are user-facing messages. Most are set by searching the "pattern => text" signal
     * lines, so they depend on the signal labels keeping the pattern name. A LinkedHashSet keeps
     * insertion order and collapses repeated permission messages.
     */
    private fun collectRiskFindings(
        permissions: List<String>,
        endpoints: List<String>,
        suspiciousSignals: List<String>,
        dexFiles: List<DexSummary>,
        nativeLibraries: List<String>,
        certificates: List<String>,
    ): List<String> {
        val findings = linkedSetOf<String>()
        permissions.filter { permission -> highRiskPermissions.any { permission.endsWith(it) } }.forEach { findings += "高危权限：$it" }
        if (endpoints.any { it.startsWith("http://", ignoreCase = true) }) findings += "发现明文 HTTP 端点"
        if (suspiciousSignals.any { it.contains("DexClassLoader", true) || it.contains("PathClassLoader", true) || it.contains("InMemoryDexClassLoader", true) }) {
            findings += "发现动态加载相关字符串"
        }
        if (suspiciousSignals.any { it.contains("Runtime.getRuntime", true) || it.contains("ProcessBuilder", true) }) {
            findings += "发现命令执行相关字符串"
        }
        if (suspiciousSignals.any { it.contains("TrustManager", true) || it.contains("HostnameVerifier", true) || it.contains("onReceivedSslError", true) }) {
            findings += "发现 TLS/证书校验绕过相关字符串"
        }
        if (suspiciousSignals.any { it.contains("frida", true) || it.contains("xposed", true) || it.contains("magisk", true) || it.contains("ptrace", true) }) {
            findings += "发现调试、Root、Hook 或反分析相关字符串"
        }
        if (nativeLibraries.isNotEmpty()) findings += "包含 Native so，需要进一步检查 JNI 与导出符号"
        // The total across all DEX files is compared with 60,000, just under the well-known 65,536
        // method-reference limit of a single DEX.
        if (dexFiles.sumOf { it.methodCount.toLong() } > 60_000) findings += "方法数接近或超过单 DEX 上限，建议关注混淆、多 dex 和动态加载"
        // An empty list here only means no .RSA, .DSA, .EC or .SF file exists under META-INF.
        if (certificates.isEmpty()) findings += "未在常规 META-INF 位置发现签名证书文件，可能是 APK Signature Scheme v2/v3 或非常规打包"
        return findings.toList()
    }

    /**
     * Returns high-risk permission messages, then raw manifest strings containing any of the four
     * keywords, copied verbatim.
     */
    private fun manifestRiskHints(permissions: List<String>, manifestStrings: List<String>): List<String> {
        val hints = linkedSetOf<String>()
        permissions.filter { permission -> highRiskPermissions.any { permission.endsWith(it) } }.forEach { hints += "高危权限：$it" }
        manifestStrings.filter { line ->
            line.contains("exported", true) ||
                line.contains("BIND_ACCESSIBILITY_SERVICE", true) ||
                line.contains("QUERY_ALL_PACKAGES", true) ||
                line.contains("REQUEST_INSTALL_PACKAGES", true)
        }.forEach { hints += it }
        return hints.toList()
    }

    /**
     * Reuses the already truncated signal lines and keeps those mentioning class loading, command
     * execution, crypto or WebView, after the multi-DEX and method-count hints.
     */
    private fun dexRiskHints(dexFiles: List<DexSummary>, suspiciousSignals: List<String>): List<String> {
        val hints = linkedSetOf<String>()
        val totalMethods = dexFiles.sumOf { it.methodCount.toLong() }
        if (dexFiles.size > 1) hints += "multi_dex=${dexFiles.size}"
        if (totalMethods > 60_000) hints += "total_methods=$totalMethods"
        suspiciousSignals.filter { line ->
            line.contains("ClassLoader", true) ||
                line.contains("Runtime.getRuntime", true) ||
                line.contains("ProcessBuilder", true) ||
                line.contains("crypto", true) ||
                line.contains("WebView", true)
        }.forEach { hints += it }
        return hints.toList()
    }

    /**
     * Because "." is one of the hints, any dotted string of 3 to 260 characters passes. Sorting
     * discards the original manifest order.
     */
    private fun filterUsefulManifestStrings(strings: Iterable<String>): List<String> {
        val hints = listOf("android.permission.", "activity", "service", "receiver", "provider", "intent", "package", "application", "exported", ".")
        return strings.filter { line -> line.length in 3..260 && hints.any { hint -> line.contains(hint, ignoreCase = true) } }
            .distinct()
            .sorted()
    }

    /**
     * A name like "my app (1).apk" becomes "my_app__1_.apk". The millisecond prefix keeps repeated
     * imports apart. This method does not remove older copies.
     */
    private fun copyToCache(uri: Uri, name: String): File {
        val dir = File(context.cacheDir, "agent_apk_imports").apply { mkdirs() }
        val safeName = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "imported.apk" }
        val target = File(dir, "${System.currentTimeMillis()}_$safeName")
        // A null stream from the resolver means nothing could be opened, and that is reported as
        // IllegalArgumentException.
        context.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        } ?: throw IllegalArgumentException("无法读取 APK")
        return target
    }

    private fun resolveDisplayName(uri: Uri): String {
        // Provider errors such as missing permission are swallowed, so the fallback below still
        // runs.
        val displayName = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
            }.orEmpty()
        }.getOrDefault("")
        // A decoded last segment such as "primary:Download/app.apk" is reduced to "app.apk". The
        // result can be empty, and the caller then uses "imported.apk".
        return displayName.ifBlank { uri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast(':').orEmpty() }
    }

    /**
     * Streams the file through SHA-256 and returns the 32-byte digest as 64 lower-case hex
     * characters.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val n = input.read(buffer)
                if (n <= 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    // Collects printable ASCII runs first, then UTF-16LE runs, each at least 4 characters long.
    private fun ByteArray.extractStrings(limit: Int): List<String> {
        // The set keeps first-seen order and drops repeats, so limit counts distinct runs.
        val out = linkedSetOf<String>()
        val sb = StringBuilder()
        for (b in this) {
            val c = b.toInt() and 0xff
            if (c in 32..126) {
                sb.append(c.toChar())
            } else {
                if (sb.length >= 4) out += sb.toString()
                sb.setLength(0)
            }
            // Once limit distinct runs exist, they are returned at once, skipping the UTF-16 pass
            // and the final trim and length filter.
            if (out.size >= limit) return out.toList()
        }
        if (sb.length >= 4) out += sb.toString()
        var i = 0
        sb.setLength(0)
        // Steps only from even offsets, pairing a printable byte with a following zero byte. Text
        // that starts at an odd offset is therefore not seen by this pass.
        while (i + 1 < size && out.size < limit) {
            val ch = this[i].toInt() and 0xff
            val zero = this[i + 1].toInt() and 0xff
            if (zero == 0 && ch in 32..126) {
                sb.append(ch.toChar())
            } else {
                if (sb.length >= 4) out += sb.toString()
                sb.setLength(0)
            }
            i += 2
        }
        if (sb.length >= 4) out += sb.toString()
        // Trimming can shorten a run below 4 characters; "  ab" is then dropped.
        return out.map { it.trim() }
            .filter { it.length in 4..500 }
            .distinct()
            .take(limit)
    }

    /**
     * Stops at end of stream or at maxBytes, whichever comes first. Bytes past the cap are
     * discarded, so a 70 MB DEX yields only its first 64 MB.
     */
    private fun readBytesLimited(input: InputStream, maxBytes: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0
        while (total < maxBytes) {
            val read = input.read(buffer)
            if (read <= 0) break
            val capped = minOf(read, maxBytes - total)
            output.write(buffer, 0, capped)
            total += capped
        }
        return output.toByteArray()
    }

    /**
     * Reads an unsigned little-endian 32-bit value. Bytes 70 02 00 00 give 624, and an offset
     * without 4 bytes after it gives 0.
     */
    private fun ByteArray.u4(offset: Int): Long {
        if (offset + 3 >= size) return 0L
        return (
            (this[offset].toLong() and 0xff) or
                ((this[offset + 1].toLong() and 0xff) shl 8) or
                ((this[offset + 2].toLong() and 0xff) shl 16) or
                ((this[offset + 3].toLong() and 0xff) shl 24)
            ) and 0xffff_ffffL
    }

    /**
     * Clamps header counts above Int range, so 4294967295 becomes 2147483647.
     */
    private fun Long.toIntSafe(): Int = coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    /**
     * Divides by 1024 until the value is under 1024 or GB is reached. 1536 gives "1.50KB", and
     * 2048 GiB stays "2048.00GB". Locale.US fixes the decimal point.
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "${bytes}B"
        val units = listOf("KB", "MB", "GB")
        var value = bytes.toDouble()
        var index = -1
        do {
            value /= 1024.0
            index++
        } while (value >= 1024.0 && index < units.lastIndex)
        return "%.2f%s".format(Locale.US, value, units[index])
    }

    companion object {
        private val permissionRegex = Regex("android\\.permission\\.[A-Z0-9_]+")
        /**
         * Matching stops at spaces, double quotes and angle brackets, which are not in the class;
         * a trailing quote or bracket is trimmed later.
         */
        private val endpointRegex = Regex("https?://[A-Za-z0-9._~:/?#\\[\\]@!$&'()*+,;=%-]+")
        /**
         * Group 1 is the host, ending at the first '/', ':', '?' or '#'. The port and path are
         * excluded.
         */
        private val domainRegex = Regex("https?://([^/:?#]+)", RegexOption.IGNORE_CASE)
        private val componentHints = listOf("activity", "service", "receiver", "provider", "intent-filter", "exported")
        private val networkHints = listOf("okhttp", "retrofit", "HttpURLConnection", "WebSocket", "grpc", "ssl", "tls", "TrustManager", "HostnameVerifier", "certificate", "proxy")
        /**
         * All hints are case-insensitive substrings, so short ones like "anti" and "debug" match
         * inside any longer word.
         */
        private val nativeHints = listOf("JNI_OnLoad", "Java_", "RegisterNatives", "ptrace", "frida", "xposed", "substrate", "magisk", "anti", "debug", "/proc/", "dlopen", "dlsym", "libc.so", "liblog.so")
        /**
         * List order sets the order of signal lines. "su" is compared exactly or as a path suffix;
         * every other pattern is a case-insensitive substring.
         */
        private val suspiciousPatterns = listOf(
            "DexClassLoader",
            "PathClassLoader",
            "InMemoryDexClassLoader",
            "loadLibrary",
            "System.load",
            "Runtime.getRuntime",
            "ProcessBuilder",
            "su",
            "magisk",
            "xposed",
            "frida",
            "substrate",
            "ptrace",
            "chmod",
            "setprop",
            "getprop",
            "/proc/",
            "android.permission.REQUEST_INSTALL_PACKAGES",
            "javax.crypto",
            "AES/",
            "RSA/",
            "base64",
            "WebView.addJavascriptInterface",
            "setJavaScriptEnabled",
            "onReceivedSslError",
            "TrustManager",
            "HostnameVerifier",
            "JNI_OnLoad",
            "RegisterNatives",
        )
        /**
         * Entries are matched as suffixes of full permission names, not as exact names.
         */
        private val highRiskPermissions = setOf(
            "READ_SMS",
            "SEND_SMS",
            "RECEIVE_SMS",
            "READ_CONTACTS",
            "WRITE_CONTACTS",
            "RECORD_AUDIO",
            "CAMERA",
            "ACCESS_FINE_LOCATION",
            "ACCESS_COARSE_LOCATION",
            "READ_PHONE_STATE",
            "CALL_PHONE",
            "READ_CALL_LOG",
            "WRITE_CALL_LOG",
            "SYSTEM_ALERT_WINDOW",
            "REQUEST_INSTALL_PACKAGES",
            "BIND_ACCESSIBILITY_SERVICE",
            "QUERY_ALL_PACKAGES",
            "MANAGE_EXTERNAL_STORAGE",
            "READ_EXTERNAL_STORAGE",
            "WRITE_EXTERNAL_STORAGE",
        )
    }
}
