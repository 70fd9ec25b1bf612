/*
 * Draws the workspace settings: the chosen project folder, buttons that start a folder picker and
 * a package-or-archive picker, and the import status. Everything shown is read from AiChatUiState,
 * and nothing here changes it. The launchers only start the pickers, and what they return goes to
 * the callbacks they were registered with.
 */
package com.norletro.ai.screen

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.FolderKanban
import com.norletro.ai.R

internal class SettingsWorkspaceContent(
    private val state: AiChatUiState,
    private val folderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val apkLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    @Composable
    fun ColumnScope.Content() {
        HeaderLine(Lucide.FolderKanban, stringResource(R.string.workspace_title), stringResource(R.string.workspace_desc))
        Spacer(modifier = Modifier.height(14.dp))
        val projectFolderPath = state.projectFolderPath
        // A blank path, including one of only spaces, shows the not-selected text instead of an
        // empty line.
        val folderText = if (projectFolderPath.isBlank()) stringResource(R.string.folder_not_selected) else projectFolderPath
        Text(folderText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(12.dp))
        // Both buttons get weight 1f, which splits the row width evenly. Top alignment keeps their
        // tops level if one label wraps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = { folderLauncher.launch(null) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(18.dp)
            ) {
                Text(stringResource(R.string.select_workspace_folder))
            }
            OutlinedButton(
                onClick = {
                    apkLauncher.launch(
                        arrayOf(
                            "application/vnd.android.package-archive",
                            "application/octet-stream",
                            "application/zip",
                            "*/*"
                        )
                    )
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(18.dp)
            ) {
                Text(stringResource(R.string.import_apk_or_zip))
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = when {
                state.apkAnalysisRunning -> stringResource(R.string.apk_analyzing)
                state.importedApkName.isNotBlank() -> stringResource(R.string.imported_apk_format, state.importedApkName)
                else -> stringResource(R.string.apk_not_imported)
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // The report is shown only when it is non-blank. It is cut to 14 lines with an ellipsis,
        // so a long report takes up a bounded height.
        if (state.importedApkReport.isNotBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = state.importedApkReport,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 14
            )
        }
    }
}
