/*
 * Renders the body of a dialog for choosing a built-in model and, when saving is possible, for
 * editing a prompt. Each option becomes a full-width button: the one matching the current
 * selection is filled and the others are outlined. Tapping any option calls vibrateIfEnabled, then
 * reports that option's apiModel through onSelect. The prompt field reads and writes a
 * MutableState owned by the caller, and Save hands its current text to onSavePrompt.
 */
package com.norletro.ai.screen.pages

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norletro.ai.R
import com.norletro.ai.auth.BuiltInModelOption

/**
 * A null onSavePrompt hides the whole prompt section. promptText is held by the caller, so edits
 * persist across recompositions of this content.
 */
@Composable
internal fun BuiltInModelSelectionDialogContent(
    title: String,
    options: List<BuiltInModelOption>,
    onSavePrompt: ((String) -> Unit)?,
    onDismiss: () -> Unit,
    selectedModel: String,
    context: Context,
    vibrationEnabled: Boolean,
    onSelect: (String) -> Unit,
    promptText: MutableState<String>,
) {
    // Vertical scrolling lets a long option list plus the prompt editor stay reachable inside a
    // bounded dialog.
    Column(
        modifier = Modifier
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            text = title,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(16.dp))

        // An option counts as selected when selectedModel equals either its apiModel or its
        // displayName. For example, a stored value equal to an option's display name still marks
        // that option as filled.
        options.forEach { option ->
            val isSelected = selectedModel == option.apiModel || selectedModel == option.displayName
            if (isSelected) {
                // The filled and outlined branches differ only in button style; both report
                // apiModel, never displayName, so the caller receives one consistent identifier.
                Button(
                    onClick = {
                        vibrateIfEnabled(context, vibrationEnabled)
                        onSelect(option.apiModel)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                ) {
                    Text(option.displayName)
                }
            } else {
                OutlinedButton(
                    onClick = {
                        vibrateIfEnabled(context, vibrationEnabled)
                        onSelect(option.apiModel)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                ) {
                    Text(option.displayName)
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
        }

        // Prompt editor, shown only when a prompt can be saved
        if (onSavePrompt != null) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
            Text(
                text = stringResource(R.string.built_in_prompt_title),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = stringResource(R.string.built_in_prompt_desc),
                modifier = Modifier
                    .padding(top = 4.dp, bottom = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The field is fully controlled: each keystroke writes into promptText, and the value
            // shown is read back from it. The field starts at four lines tall and grows to ten
            // before scrolling inside itself.
            OutlinedTextField(
                value = promptText.value,
                onValueChange = { promptText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Prompt") },
                placeholder = { Text("Prompt") },
                maxLines = 10,
                minLines = 4,
                shape = RoundedCornerShape(18.dp),
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Save passes the text but does not call onDismiss, so the dialog stays open unless
            // the caller closes it.
            Button(
                onClick = {
                    vibrateIfEnabled(context, vibrationEnabled)
                    onSavePrompt(promptText.value)
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
            ) {
                Text("Save")
            }
            Spacer(modifier = Modifier.height(6.dp))
        }

        // Unlike the other buttons, Close calls onDismiss directly without vibrating.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.End),
        ) {
            Text("Close")
        }
    }
}
