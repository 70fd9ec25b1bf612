/*
 * Reads, lists, searches and writes the files of a chosen project folder, which may be given as a
 * Storage Access Framework tree Uri or as a plain absolute file path. readTree, listTree,
 * readFiles and writeFiles first call manualRoot. A file-scheme or scheme-less absolute path sends
 * them to a java.io.File implementation; any other Uri goes through DocumentsContract child
 * queries on the resolver. Read results join file bodies under "--- relative/path" headers and
 * count files and characters against the caller's limits. searchFiles ranks the file paths
 * collected by listTree, and writes report success or failure per path instead of throwing.
 */
package com.norletro.ai.files

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File

/**
 * Holds only the context's resolver and keeps no per-call state, so each public method works
 * independently of earlier calls.
 */
class ProjectFileReader(private val context: Context) {
    private val resolver: ContentResolver = context.contentResolver

    /**
     * Walks the tree depth-first in the order the provider returns children, with no depth limit,
     * and appends each non-blank file until maxFileCount files or charLimit characters are
     * reached. charCount is the sum of the appended text lengths and never exceeds charLimit,
     * because each read is capped at the remaining budget. Example: with charLimit 10_000 and
     * 9_200 already used, the next file contributes at most 800 characters.
     */
    fun readTree(
        treeUri: Uri,
        charLimit: Int,
        maxFileCount: Int
    ): ProjectFileReadResult {
        // A file-scheme or absolute scheme-less Uri is read straight from disk; manualRoot throws
        // if that directory is missing or cannot be accessed.
        val manualRoot = manualRoot(treeUri)
        if (manualRoot != null) {
            return readTreeLocal(manualRoot, charLimit, maxFileCount)
        }

        // The tree Uri names a grant rather than a document, so the root document Uri is rebuilt
        // from the tree's document id before its children are listed.
        val rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri)
        val rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocumentId)
        val contentBuilder = StringBuilder()
        val readPaths = mutableListOf<String>()
        var readCount = 0
        var totalChars = 0

        // Blank results are dropped without a header and do not count toward maxFileCount; this
        // includes a stream that could not be opened, which reads as an empty string.
        fun appendFile(fileUri: Uri, relativePath: String) {
            if (readCount >= maxFileCount || totalChars >= charLimit) return
            val remaining = charLimit - totalChars
            if (remaining <= 0) return
            val text = readText(fileUri, remaining)
            if (text.isBlank()) return

            contentBuilder.append("--- ").append(relativePath).append('\n')
            contentBuilder.append(text).append("\n\n")
            readPaths += relativePath
            readCount += 1
            totalChars += text.length
        }

        // Checks the limits before each child, so once a budget is used up the loop stops and the
        // enclosing recursion unwinds without querying more directories. Directories whose names
        // are in the skip set are never entered, and relative paths join names with '/', bare at
        // the root.
        fun walk(directoryUri: Uri, prefix: String) {
            if (readCount >= maxFileCount || totalChars >= charLimit) return
            val children = queryChildren(treeUri, directoryUri)
            for (child in children) {
                if (readCount >= maxFileCount || totalChars >= charLimit) break
                val relativePath = if (prefix.isBlank()) child.name else "$prefix/${child.name}"
                if (child.isDirectory) {
                    if (!shouldSkipDirectory(child.name)) walk(child.uri, relativePath)
                } else {
                    appendFile(child.uri, relativePath)
                }
            }
        }

        walk(rootUri, "")
        return ProjectFileReadResult(
            text = contentBuilder.toString().trim(),
            fileCount = readCount,
            charCount = totalChars,
            paths = readPaths
        )
    }

    /**
     * Produces a tree drawing, the relative paths of the listed files, and the number of lines
     * drawn. Directories sort before files, then by lowercase name. Directory lines also count, so
     * maxEntries bounds the whole drawing. Root children are depth 1, so with maxDepth 8 a
     * directory at depth 8 is drawn but its contents are not.
     */
    fun listTree(
        treeUri: Uri,
        maxEntries: Int = 300,
        maxDepth: Int = 8
    ): ProjectTreeResult {
        val manualRoot = manualRoot(treeUri)
        if (manualRoot != null) return listTreeLocal(manualRoot, maxEntries, maxDepth)

        val rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri)
        val rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocumentId)
        val lines = mutableListOf<String>()
        val paths = mutableListOf<String>()
        var count = 0

        fun walk(directoryUri: Uri, prefix: String, depth: Int, indent: String) {
            if (count >= maxEntries || depth > maxDepth) return
            val children = queryChildren(treeUri, directoryUri)
                .filterNot { it.isDirectory && shouldSkipDirectory(it.name) }
                .sortedWith(compareBy<ProjectChild> { !it.isDirectory }.thenBy { it.name.lowercase() })

            // forEachIndexed is inline, so this return leaves walk entirely and drops the
            // remaining siblings as well.
            children.forEachIndexed { index, child ->
                if (count >= maxEntries) return
                val last = index == children.lastIndex
                val branch = if (last) "└── " else "├── "
                val relativePath = if (prefix.isBlank()) child.name else "$prefix/${child.name}"
                lines += "$indent$branch${child.name}${if (child.isDirectory) "/" else ""}"
                count += 1
                if (!child.isDirectory) paths += relativePath
                // Descendants of a last child get blank padding and others get a vertical bar, so
                // the bar continues only while later siblings remain below. Example: the contents
                // of a non-last "a/" are prefixed "│   ", and the contents of the final entry are
                // prefixed "    ".
                if (child.isDirectory) walk(child.uri, relativePath, depth + 1, indent + if (last) "    " else "│   ")
            }
        }

        walk(rootUri, "", 1, "")
        return ProjectTreeResult(lines.joinToString("\n"), paths, count)
    }

    /**
     * Scores every file path from a large listTree pass against the query tokens and returns the
     * best maxResults paths, case-insensitively. Tokens come from splitting the lowercased query
     * on whitespace, commas and semicolons, keeping distinct tokens of at least two characters. A
     * query with no such token returns an empty result before any ranking.
     */
    fun searchFiles(treeUri: Uri, query: String, maxResults: Int = 8): ProjectFileSearchResult {
        val tree = listTree(treeUri, maxEntries = 1_200, maxDepth = 12)
        val normalized = query.lowercase()
        val tokens = normalized.split(Regex("""[\s,;]+""")).map { it.trim() }.filter { it.length >= 2 }.distinct()
        if (tokens.isEmpty()) return ProjectFileSearchResult(emptyList())

        return tree.paths.mapNotNull { path ->
            val lowerPath = path.lowercase()
            // Each token adds the points of the first rule it matches. Example: the query "Main.kt
            // ui" against "src/ui/Main.kt" gives 10 because the path ends with "/main.kt", plus 3
            // for "ui" as a substring, for a total of 13.
            val score = tokens.sumOf { token ->
                when {
                    lowerPath == token -> 12
                    lowerPath.endsWith("/$token") -> 10
                    lowerPath.substringAfterLast('/') == token -> 9
                    lowerPath.contains(token) -> 3
                    else -> 0
                }
            }
            // A path that matches no token scores 0 and is dropped. Equal scores favour the
            // shorter path, so "a/x.kt" ranks ahead of "lib/a/x.kt".
            if (score <= 0) null else path to score
        }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first.length })
            .map { it.first }
            .distinct()
            .take(maxResults)
            .let(::ProjectFileSearchResult)
    }

    /**
     * Reads the given relative paths in order, each capped at perFileCharLimit and all together at
     * totalCharLimit. Unlike readTree, a found file whose text is empty still gets a header and
     * counts in filesRead. Duplicates are removed before cleaning. Once the total budget is
     * reached the loop stops, and any remaining paths appear in neither list.
     */
    fun readFiles(treeUri: Uri, paths: List<String>, perFileCharLimit: Int, totalCharLimit: Int): ProjectMultiFileReadResult {
        val manualRoot = manualRoot(treeUri)
        if (manualRoot != null) return readFilesLocal(manualRoot, paths, perFileCharLimit, totalCharLimit)

        val contentBuilder = StringBuilder()
        val includedPaths = mutableListOf<String>()
        val skippedPaths = mutableListOf<String>()
        var totalChars = 0

        for (rawPath in paths.distinct()) {
            if (totalChars >= totalCharLimit) break
            // Backslashes become slashes and surrounding slashes are stripped, so "\src\a.kt"
            // becomes "src/a.kt".
            val cleaned = rawPath.replace('\\', '/').trim('/').trim()
            if (cleaned.isBlank()) continue
            // A path that is not found is recorded as skipped rather than failing the call; this
            // includes a path whose last segment names a directory.
            val uri = findFileByPath(treeUri, cleaned)
            if (uri == null) {
                skippedPaths += cleaned + ""
                continue
            }
            // Example: with perFileCharLimit 4_000 and 1_500 characters of the total budget left,
            // at most 1_500 characters are read.
            val limit = minOf(perFileCharLimit, totalCharLimit - totalChars)
            val text = readText(uri, limit)
            contentBuilder.append("--- ").append(cleaned).append('\n').append(text).append("\n\n")
            totalChars += text.length
            includedPaths += cleaned
        }

        return ProjectMultiFileReadResult(
            text = contentBuilder.toString().trim(),
            filesRead = includedPaths.size,
            charCount = totalChars,
            paths = includedPaths,
            failed = skippedPaths
        )
    }

    /**
     * Reads a standalone Uri without any tree or manual-root handling. When the provider reports
     * no display name, the name falls back to the Uri's last path segment.
     */
    fun readSingleFile(uri: Uri, charLimit: Int): ProjectSingleFileResult {
        val name = displayName(uri).ifBlank { uri.lastPathSegment.orEmpty().ifBlank { "" } }
        val content = readText(uri, charLimit)
        return ProjectSingleFileResult(name = name, content = content, charCount = content.length)
    }

    /**
     * Writes each patch independently; a failure is caught, recorded as the path followed by the
     * error message, and the loop continues. ensureFile creates any missing parent directories and
     * the file. Mode "wt" truncates existing content, so the stored text is exactly the patch's
     * UTF-8 bytes.
     */
    fun writeFiles(treeUri: Uri, patches: List<ProjectFilePatch>): ProjectWriteResult {
        val manualRoot = manualRoot(treeUri)
        if (manualRoot != null) return writeFilesLocal(manualRoot, patches)

        val written = mutableListOf<String>()
        val failed = mutableListOf<String>()

        patches.forEach { patch ->
            runCatching {
                val uri = ensureFile(treeUri, patch.path)
                // A null stream is turned into an error, so the patch lands in failed instead of
                // being counted as written.
                resolver.openOutputStream(uri, "wt")?.use { output ->
                    output.write(patch.content.toByteArray(Charsets.UTF_8))
                    output.flush()
                } ?: error("无法打开输出流")
            }.onSuccess {
                written += patch.path
            }.onFailure { error ->
                failed += "${patch.path}${error.message.orEmpty()}"
            }
        }

        return ProjectWriteResult(written = written, failed = failed)
    }

    /**
     * Returns the canonical directory for file-scheme Uris and for scheme-less strings that are
     * absolute paths. It returns null for other schemes and for relative strings, so callers fall
     * back to DocumentsContract. Throws IllegalArgumentException when the directory is absent, and
     * SecurityException on Android 11 and later when it lies under shared external storage without
     * all-files access.
     */
    private fun manualRoot(uri: Uri): File? {
        val path = when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> uri.path.orEmpty()
            null -> uri.toString()
            else -> return null
        }.trim()
        if (!path.startsWith('/')) return null

        val directory = File(path)
        require(directory.exists() && directory.isDirectory) { "项目文件夹不存在或不是目录：$path" }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val root = directory.absolutePath
            val external = Environment.getExternalStorageDirectory().absolutePath
            if (root.startsWith(external) && !Environment.isExternalStorageManager()) {
                throw SecurityException("未授予所有文件访问权限，无法访问：${directory.absolutePath}")
            }
        }
        // The canonical form matters because resolveLocalFile compares canonical child paths
        // against this root's path.
        return directory.canonicalFile
    }

    /**
     * Gives the same output shape as the provider walk, with three differences. Files come from
     * walkLocalFiles in lowercase-name order down to depth 16, files over 8 MiB are left out, and
     * each file contributes at most 160_000 characters even when more budget remains.
     */
    private fun readTreeLocal(root: File, charLimit: Int, maxFileCount: Int): ProjectFileReadResult {
        val contentBuilder = StringBuilder()
        val readPaths = mutableListOf<String>()
        var readCount = 0
        var totalChars = 0

        walkLocalFiles(root, maxDepth = 16).forEach { file ->
            if (readCount >= maxFileCount || totalChars >= charLimit) return@forEach
            val relativePath = file.relativeTo(root).invariantSeparatorsPath
            val text = readLocalText(file, limit = minOf(charLimit - totalChars, 160_000))
            if (text.isBlank()) return@forEach
            contentBuilder.append("--- ").append(relativePath).append('\n').append(text).append("\n\n")
            readPaths += relativePath
            readCount += 1
            totalChars += text.length
        }

        return ProjectFileReadResult(contentBuilder.toString().trim(), readCount, totalChars, readPaths)
    }

    /**
     * Mirrors listTree for disk folders, using lines.size as the entry count. A directory that
     * cannot be listed simply ends that branch.
     */
    private fun listTreeLocal(root: File, maxEntries: Int, maxDepth: Int): ProjectTreeResult {
        val lines = mutableListOf<String>()
        val paths = mutableListOf<String>()

        fun walk(directory: File, depth: Int, indent: String) {
            if (lines.size >= maxEntries || depth > maxDepth) return
            val children = directory.listFiles()
                ?.filterNot { it.isDirectory && shouldSkipDirectory(it.name) }
                ?.sortedWith(compareBy<File> { !it.isDirectory }.thenBy { it.name.lowercase() })
                ?: return

            children.forEachIndexed { index, child ->
                if (lines.size >= maxEntries) return
                val last = index == children.lastIndex
                val branch = if (last) "└── " else "├── "
                lines += "$indent$branch${child.name}${if (child.isDirectory) "/" else ""}"
                if (child.isDirectory) {
                    walk(child, depth + 1, indent + if (last) "    " else "│   ")
                } else {
                    paths += child.relativeTo(root).invariantSeparatorsPath
                }
            }
        }

        walk(root, 1, "")
        return ProjectTreeResult(lines.joinToString("\n"), paths, lines.size)
    }

    /**
     * Each path is resolved inside root and must be an existing regular file. Any violation or
     * read error is caught and recorded as skipped together with its message, while later paths
     * still run.
     */
    private fun readFilesLocal(root: File, paths: List<String>, perFileCharLimit: Int, totalCharLimit: Int): ProjectMultiFileReadResult {
        val contentBuilder = StringBuilder()
        val includedPaths = mutableListOf<String>()
        val skippedPaths = mutableListOf<String>()
        var totalChars = 0

        paths.distinct().forEach { rawPath ->
            if (totalChars >= totalCharLimit) return@forEach
            val cleaned = rawPath.replace('\\', '/').trim('/').trim()
            if (cleaned.isBlank()) return@forEach
            runCatching {
                val file = resolveLocalFile(root, cleaned)
                require(file.exists() && file.isFile) { "" }
                readLocalText(file, minOf(perFileCharLimit, totalCharLimit - totalChars))
            }.onSuccess { text ->
                contentBuilder.append("--- ").append(cleaned).append('\n').append(text).append("\n\n")
                totalChars += text.length
                includedPaths += cleaned
            }.onFailure { error ->
                skippedPaths += "$cleaned${error.message.orEmpty().ifBlank { "" }}"
            }
        }

        return ProjectMultiFileReadResult(
            contentBuilder.toString().trim(), includedPaths.size, totalChars, includedPaths, skippedPaths
        )
    }

    /**
     * Creates missing parent directories, then overwrites the file with UTF-8 text. A path that
     * escapes root fails in resolveLocalFile and is reported in failed.
     */
    private fun writeFilesLocal(root: File, patches: List<ProjectFilePatch>): ProjectWriteResult {
        val written = mutableListOf<String>()
        val failed = mutableListOf<String>()

        patches.forEach { patch ->
            runCatching {
                val file = resolveLocalFile(root, patch.path)
                file.parentFile?.mkdirs()
                file.writeText(patch.content, Charsets.UTF_8)
            }.onSuccess {
                written += patch.path
            }.onFailure { error ->
                failed += "${patch.path}${error.message.orEmpty().ifBlank { "" }}"
            }
        }

        return ProjectWriteResult(written = written, failed = failed)
    }

    /**
     * Canonicalizing collapses ".." and links before the containment check. Example: with root
     * /sdcard/p, "../q/x" resolves to /sdcard/q/x and is rejected. The added separator also
     * rejects /sdcard/p2, even though it shares the text prefix.
     */
    private fun resolveLocalFile(root: File, relativePath: String): File {
        val file = File(root, relativePath.replace('\\', '/').trim('/')).canonicalFile
        require(file.path == root.path || file.path.startsWith(root.path + File.separator)) { "文件路径越界" }
        return file
    }

    /**
     * Lazily yields regular files of at most 8 MiB, depth-first in lowercase-name order, without
     * entering skipped directories. The root is depth 0, so with maxDepth 16 the files of
     * directories down to 16 levels below it are yielded.
     */
    private fun walkLocalFiles(root: File, maxDepth: Int): Sequence<File> = sequence {
        suspend fun SequenceScope<File>.visit(directory: File, depth: Int) {
            if (depth > maxDepth) return
            val children = directory.listFiles()?.sortedWith(compareBy<File> { it.name.lowercase() }) ?: return
            for (child in children) {
                if (child.isDirectory) {
                    if (!shouldSkipDirectory(child.name)) visit(child, depth + 1)
                } else if (child.isFile && child.length() <= 8L * 1024L * 1024L) {
                    yield(child)
                }
            }
        }
        visit(root, 0)
    }

    /**
     * Reads at most limit UTF-8 characters in chunks of up to 4096. Each read is sized to the
     * remaining room, so the result never passes the limit; for example, a limit of 5_000 takes
     * 4_096 and then 904. A file over 8 MiB or a non-positive limit gives an empty string.
     */
    private fun readLocalText(file: File, limit: Int): String {
        if (limit <= 0 || file.length() > 8L * 1024L * 1024L) return ""
        return file.bufferedReader(Charsets.UTF_8).use { reader ->
            val output = StringBuilder()
            val buffer = CharArray(4096)
            while (output.length < limit) {
                val count = reader.read(buffer, 0, minOf(buffer.size, limit - output.length))
                if (count <= 0) break
                output.appendRange(buffer, 0, count)
            }
            output.toString()
        }
    }

    /**
     * Descends one provider query per segment. Every segment but the last must match a directory
     * and the last must match a non-directory, with exact, case-sensitive names; any miss returns
     * null.
     */
    private fun findFileByPath(treeUri: Uri, relativePath: String): Uri? {
        val segments = relativePath.replace('\\', '/').trim('/').split('/').filter { it.isNotBlank() }
        if (segments.isEmpty()) return null

        var currentUri = DocumentsContract.buildDocumentUriUsingTree(
            treeUri,
            DocumentsContract.getTreeDocumentId(treeUri)
        )

        segments.forEachIndexed { index, segment ->
            val wantDirectory = index < segments.lastIndex
            currentUri = findChild(treeUri, currentUri, segment, wantDirectory) ?: return null
        }

        return currentUri
    }

    /**
     * Reuses existing directories and an existing file and creates whatever is missing. Throws for
     * an empty path, or when the provider cannot create a directory or the file; writeFiles turns
     * these errors into failed entries.
     */
    private fun ensureFile(treeUri: Uri, relativePath: String): Uri {
        val cleaned = relativePath.replace('\\', '/').trim('/').trim()
        require(cleaned.isNotBlank()) { "文件路径为空" }

        val segments = cleaned.split('/').filter { it.isNotBlank() }
        require(segments.isNotEmpty()) { "文件路径为空" }

        var currentUri = DocumentsContract.buildDocumentUriUsingTree(
            treeUri,
            DocumentsContract.getTreeDocumentId(treeUri)
        )

        segments.dropLast(1).forEach { directoryName ->
            currentUri = findChild(treeUri, currentUri, directoryName, wantDirectory = true)
                ?: DocumentsContract.createDocument(
                    resolver,
                    currentUri,
                    DocumentsContract.Document.MIME_TYPE_DIR,
                    directoryName
                )
                ?: error("无法创建目录 $directoryName")
        }

        val fileName = segments.last()
        // A newly created file gets a MIME type guessed from its extension.
        return findChild(treeUri, currentUri, fileName, wantDirectory = false)
            ?: DocumentsContract.createDocument(
                resolver,
                currentUri,
                guessMimeType(fileName),
                fileName
            ) ?: error("无法创建文件 $fileName")
    }

    /**
     * Matches name and kind together, so a directory and a file with the same name are told apart;
     * the first matching row wins.
     */
    private fun findChild(treeUri: Uri, parentUri: Uri, childName: String, wantDirectory: Boolean): Uri? {
        return queryChildren(treeUri, parentUri)
            .firstOrNull { it.name == childName && it.isDirectory == wantDirectory }
            ?.uri
    }

    /**
     * Lists a directory's direct children through the tree's child-documents Uri. A null cursor
     * yields an empty list, and rows without an id or with a missing or blank name are skipped.
     */
    private fun queryChildren(treeUri: Uri, parentUri: Uri): List<ProjectChild> {
        val parentId = DocumentsContract.getDocumentId(parentUri)
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId)
        val children = mutableListOf<ProjectChild>()

        resolver.query(
            childrenUri,
            DOCUMENT_PROJECTION,
            null,
            null,
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // The column indexes follow DOCUMENT_PROJECTION's order: id, display name, MIME
                // type.
                val documentId = cursor.getString(0) ?: continue
                val name = cursor.getString(1) ?: continue
                if (name.isBlank()) continue
                // A missing MIME type becomes empty and is therefore treated as a file.
                val mimeType = cursor.getString(2).orEmpty()
                children += ProjectChild(
                    uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId),
                    name = name,
                    mimeType = mimeType,
                    isDirectory = mimeType == DocumentsContract.Document.MIME_TYPE_DIR
                )
            }
        }

        return children
    }

    /**
     * Performs the same bounded chunked read as readLocalText, but through the resolver. A null
     * stream or a non-positive limit gives an empty string.
     */
    private fun readText(uri: Uri, limit: Int): String {
        if (limit <= 0) return ""

        return resolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
            val output = StringBuilder()
            val buffer = CharArray(4096)
            while (output.length < limit) {
                val count = reader.read(buffer, 0, minOf(buffer.size, limit - output.length))
                if (count <= 0) break
                output.appendRange(buffer, 0, count)
            }
            output.toString()
        }.orEmpty()
    }

    /**
     * Reads the first row's display name; when there is no cursor or no row, it yields an empty
     * string.
     */
    private fun displayName(uri: Uri): String {
        return resolver.query(
            uri,
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
        }.orEmpty()
    }

    /**
     * The comparison is case-insensitive, so "Build" and "NODE_MODULES" are skipped as well.
     */
    private fun shouldSkipDirectory(name: String): Boolean {
        val lowerName = name.lowercase()
        return lowerName in setOf(
            ".git", ".gradle", "build", ".idea", "node_modules", "dist", "",
            ".dart_tool", ".next", "", "out", "target"
        )
    }

    /**
     * Uses the text after the last dot, so "index.HTML" maps to text/html. A name without a dot,
     * or with an unlisted extension, gets text/plain.
     */
    private fun guessMimeType(fileName: String): String {
        return when (fileName.substringAfterLast('.', "").lowercase()) {
            "html" -> "text/html"
            "css" -> "text/css"
            "js" -> "application/javascript"
            "json" -> "application/json"
            "xml" -> "text/xml"
            else -> "text/plain"
        }
    }

    /**
     * isDirectory is set in queryChildren from whether the MIME type equals the directory MIME
     * type.
     */
    private data class ProjectChild(
        val uri: Uri,
        val name: String,
        val mimeType: String,
        val isDirectory: Boolean
    )

    companion object {
        /**
         * queryChildren's positional getString calls rely on this column order.
         */
        private val DOCUMENT_PROJECTION = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        )
    }
}
