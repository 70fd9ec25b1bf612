/*
 * Builds a display path from a document-tree Uri, mapping the primary volume to
 * /storage/emulated/0 and other volumes to /storage/<volume>/<path>.
 */
package com.norletro.ai.files

import android.net.Uri
import android.provider.DocumentsContract

object ProjectFolderPathFormatter {
    fun displayPath(uri: Uri): String {
        // A non-tree Uri makes getTreeDocumentId throw, and runCatching turns that into an empty
        // id.
        val treeId = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull() ?: ""
        if (treeId.startsWith("primary:")) {
            val child = treeId.removePrefix("primary:").trim('/')
            return if (child.isBlank()) "/storage/emulated/0" else "/storage/emulated/0/$child"
        }
        val split = treeId.split(':', limit = 2)
        if (split.size == 2 && split[1].isNotBlank()) {
            return "/storage/${split[0]}/${split[1].trim('/')}"
        }
        // An id with no colon or an empty path part is shown unchanged, and an empty id falls back
        // to the Uri.
        return treeId.ifBlank { uri.toString() }
    }
}
