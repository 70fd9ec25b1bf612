package com.norletro.ai.screen.kit

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.math.roundToInt

@Composable
internal fun AgentSettingsSaveAction(
    context: Context,
    folderDelegate: MutableState<String>,
    apkDelegate: MutableState<String>,
    hasAllFilesAccess: Boolean,
    onSave: (Int, String, String) -> Unit,
    draftLimitDelegate: MutableState<Float>,
    errorDelegate: MutableState<String>,
) {
    // Keyed on the state holders, not their values, so the lambda survives edits and reads current
    // values on each click.
    val onClick: () -> Unit = remember(
        context,
        folderDelegate,
        apkDelegate,
        hasAllFilesAccess,
        onSave,
        draftLimitDelegate,
        errorDelegate,
    ) {
        {
            // Save only when the paths validate; otherwise show the failure message.
            val failure = validateAgentPaths(context, folderDelegate.value, apkDelegate.value, hasAllFilesAccess)
            // Any blank message, not only an empty one, counts as passing.
            if (failure.isBlank()) {
                // Validation sees the raw input; only the saved values are normalized.
                val normalizedFolder = normalizeAgentPath(folderDelegate.value)
                val normalizedApk = normalizeAgentPath(apkDelegate.value)
                // Rounded then clamped to 1..64, e.g. 0.4 becomes 1 and 70.6 becomes 64.
                onSave(draftLimitDelegate.value.roundToInt().coerceIn(1, 64), normalizedFolder, normalizedApk)
            } else {
                errorDelegate.value = failure
            }
        }
    }
    TextButton(onClick = onClick) {
        Text("Save")
    }
}
