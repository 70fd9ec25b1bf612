/*
 * Resolves a Uri to a local root directory when one exists on disk, then lists, searches, reads
 * and writes files relative to that root. toLocalFile is the first step of every operation except
 * displayName, and safeFile keeps caller-supplied relative paths from resolving outside the root.
 * When no local root resolves, readFiles and writeFiles fall back to the content resolver on the
 * Uri itself, but only when a single path is requested. Reads are capped per file and across the
 * whole request.
 */
package com.norletro.ai.file

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

class ProjectFileReader(
    private val context: Context
) {
    /**
     * Walks depth first, with directories before files and each level sorted by lowercase name.
     * Entries are root-relative paths, and directories end in "/".
     */
    fun listTree(uri: Uri, maxEntries: Int, maxDepth: Int): ProjectTreeResult {
        val file = toLocalFile(uri) ?: return ProjectTreeResult(0, "")
        if (!file.exists()) return ProjectTreeResult(0, "")
        val lines = mutableListOf<String>()
        fun rec(f: File, depth: Int, prefix: String) {
            // The root's children are at depth 1, so maxDepth 2 lists the children and
            // grandchildren, and maxDepth 0 lists nothing.
            if (lines.size >= maxEntries || depth > maxDepth) return
            // listFiles gives null for a non-directory, so a Uri pointing at a single file yields
            // an empty tree.
            val children = f.listFiles()?.sortedWith(
                compareBy<File>({ !it.isDirectory }, { it.name.lowercase() })
            ) ?: return
            children.forEach {
                // This return leaves rec itself, not just the lambda, so the walk at this level
                // stops once the entry cap is reached.
                if (lines.size >= maxEntries) return
                val path = if (prefix.isBlank()) it.name else "$prefix/${it.name}"
                lines += if (it.isDirectory) "$path/" else path
                if (it.isDirectory) rec(it, depth + 1, path)
            }
        }
        rec(file, 1, "")
        return ProjectTreeResult(lines.size, lines.joinToString("\n"))
    }

    fun searchFiles(uri: Uri, query: String, maxResults: Int): ProjectSearchResult {
        val root = toLocalFile(uri) ?: return ProjectSearchResult(emptyList())
        val q = query.lowercase()
        val result = root.walkTopDown()
            .filter { it.isFile }
            .mapNotNull { f ->
                val rel = f.relativeTo(root).path.replace(File.separatorChar, '/')
                // The query is matched against the whole relative path, so a directory name in the
                // query matches every file beneath it.
                val nameMatch = rel.lowercase().contains(q)
                // Every file is read in full, and files that fail to read count as having no
                // content match.
                val contentMatch = runCatching { f.readText().lowercase().contains(q) }.getOrDefault(false)
                if (nameMatch || contentMatch) rel else null
            }
            .take(maxResults)
            .toList()
        return ProjectSearchResult(paths = result)
    }

    fun readFiles(
        uri: Uri,
        paths: List<String>,
        perFileCharLimit: Int,
        totalCharLimit: Int
    ): ProjectReadResult {
        val root = toLocalFile(uri)
        val read = mutableListOf<String>()
        val failed = mutableListOf<String>()
        val merged = StringBuilder()
        var usedChars = 0
        paths.forEach { relPath ->
            if (usedChars >= totalCharLimit) return@forEach
            val text = (if (root != null) {
                val target = safeFile(root, relPath) ?: run {
                    failed += relPath
                    return@forEach
                }
                if (!target.exists() || !target.isFile) { failed += relPath; return@forEach }
                runCatching { target.readText() }.getOrNull()
            } else if (paths.size == 1) {
                runCatching {
                    context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                }.getOrNull()
            } else {
                null
            }) ?: run {
                failed += relPath
                return@forEach
            }
            read += relPath
            // Example: with 100 per file and 150 total, two 200-character files contribute 100 and
            // then 50, and a third is skipped.
            val perCut = text.take(perFileCharLimit.coerceAtLeast(1))
            val remain = (totalCharLimit - usedChars).coerceAtLeast(0)
            val finalText = perCut.take(remain)
            merged.appendLine("--- $relPath ---")
            merged.appendLine(finalText)
            usedChars += finalText.length
        }
        // trim drops the trailing newline left by appendLine.
        return ProjectReadResult(paths = read, failed = failed, text = merged.toString().trim())
    }

    fun writeFiles(uri: Uri, patches: List<ProjectFilePatch>): ProjectWriteResult {
        val root = toLocalFile(uri)
        val ok = mutableListOf<String>()
        val failed = mutableListOf<String>()
        patches.forEach { p ->
            val success = if (root != null) {
                // A path that escapes the root is recorded as failed without any write attempt.
                val target = safeFile(root, p.path) ?: return@forEach run { failed += p.path }
                runCatching {
                    target.parentFile?.mkdirs()
                    target.writeText(p.content)
                    true
                }.getOrDefault(false)
            } else {
                // 仅支持单文件直写。
                if (patches.size != 1) false
                else runCatching {
                    // Mode "wt" truncates existing content before writing.
                    context.contentResolver.openOutputStream(uri, "wt")?.bufferedWriter()?.use { it.write(p.content) }
                    true
                }.getOrDefault(false)
            }
            if (success) ok += p.path else failed += p.path
        }
        return ProjectWriteResult(ok, failed)
    }

    private fun toLocalFile(uri: Uri): File? {
        // For file Uris the path is used without checking that it exists.
        if (uri.scheme == "file") return uri.path?.let(::File)
        val raw = uri.path.orEmpty()
        // Candidates are tried in order, and the first existing one wins. For example,
        // "/tree/primary:a/b" yields "/tree/primary:a/b", "a/b" and "a/b".
        val candidates = listOf(
            raw,
            raw.substringAfter(":"),
            raw.substringAfter("/tree/").substringAfter(":")
        ).map(String::trim).filter(String::isNotBlank).map(::File)
        return candidates.firstOrNull { it.exists() }
    }

    private fun safeFile(root: File, relativePath: String): File? {
        // Leading slashes are stripped so absolute-looking paths still resolve under the root.
        val file = File(root, relativePath.trim().trimStart('/'))
        val canonicalRoot = root.canonicalPath
        val canonicalTarget = file.canonicalPath
        if (canonicalTarget == canonicalRoot) return file
        // Appending the separator stops a sibling such as "/x/rootB" passing as inside "/x/root".
        if (!canonicalTarget.startsWith(canonicalRoot + File.separator)) return null
        return file
    }

    fun displayName(uri: Uri): String {
        // A failed query gives a null cursor, which falls through to the Uri's last path segment.
        val cursor = runCatching {
            context.contentResolver.query(uri, null, null, null, null)
        }.getOrNull()
        cursor?.use {
            val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && it.moveToFirst()) {
                return it.getString(index).orEmpty()
            }
        }
        return uri.lastPathSegment.orEmpty()
    }
}
