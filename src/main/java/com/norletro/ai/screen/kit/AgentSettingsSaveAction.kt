/*
 * Renders a Save button that checks the agent folder and APK paths before saving. On click it
 * passes the current state values to validateAgentPaths, where a blank result means success. It
 * then normalizes both paths and hands them to onSave with the rounded, clamped tool round limit;
 * otherwise the failure text goes into errorState.
 */
package com.norletro.ai.screen.kit

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.norletro.ai.agent.AgentPreferences
import kotlin.math.roundToInt

@Composable
internal fun AgentSettingsSaveAction(
    context: Context,
    folderState: MutableState<String>,
    apkState: MutableState<String>,
    hasAllFilesAccess: Boolean,
    onSave: (Int, String, String) -> Unit,
    draftLimitState: MutableState<Float>,
    errorState: MutableState<String>,
) {
    // Keyed on every input, so the lambda is rebuilt only when one changes; it reads each state's
    // value at click time, so the latest edits are used.
    val onClick: () -> Unit = remember(
        context,
        folderState,
        apkState,
        hasAllFilesAccess,
        onSave,
        draftLimitState,
        errorState,
    ) {
        {
            // Save only when the paths validate; otherwise show the failure message.
            val failure = validateAgentPaths(context, folderState.value, apkState.value, hasAllFilesAccess)
            if (failure.isBlank()) {
                val normalizedFolder = normalizeAgentPath(folderState.value)
                val normalizedApk = normalizeAgentPath(apkState.value)
                // A draft of 7.6 rounds to 8, and the result is then clamped into the
                // AgentPreferences minimum to maximum range.
                onSave(draftLimitState.value.roundToInt().coerceIn(AgentPreferences.MIN_TOOL_ROUND_LIMIT, AgentPreferences.MAX_TOOL_ROUND_LIMIT), normalizedFolder, normalizedApk)
            } else {
                errorState.value = failure
            }
        }
    }
    TextButton(onClick = onClick) {
        Text("Save")
    }
}
