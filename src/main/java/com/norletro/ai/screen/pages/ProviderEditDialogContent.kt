/*
 * Renders the body of the provider edit dialog as a composable function object: a scrollable
 * column holding a title, the editable provider fields, a connection-test button with a result
 * line, and cancel and save actions. Edits to the fields write a new ProviderEditState into
 * editState. The test button sets testing, clears testResult and launches runProviderTest in
 * scope, passing it the shared testing, testResult, testSucceeded and editState holders. Save
 * hands the value editState holds at click time to onSave, and cancel only calls onDismiss.
 */
package com.norletro.ai.screen.pages

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norletro.ai.R
import com.norletro.ai.data.network.OpenAiErrorMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.text.isBlank

@Suppress("LongMethod", "LongParameterList")
internal class ProviderEditDialogContent(
    private val editState: MutableState<ProviderEditState>,
    private val context: Context,
    private val vibrationEnabled: Boolean,
    private val testing: MutableState<Boolean>,
    private val testResult: MutableState<String>,
    private val scope: CoroutineScope,
    private val isDefaultProvider: Boolean,
    private val testSucceeded: MutableState<Boolean>,
    private val openAiErrorMessages: OpenAiErrorMessages,
    private val testSuccessNoModelsText: String,
    private val testSuccessToastText: String,
    private val testingText: String,
    private val testConnectionText: String,
    private val onDismiss: () -> Unit,
    private val onSave: (ProviderEditState) -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier =
                Modifier
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.edit_provider),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(16.dp))

            // Reading editState.value during composition subscribes this scope to it. Each field
            // edit therefore recomposes the column with the new state, which also updates the
            // credentials check below.
            val state = editState.value
            ProviderEditFields(
                state = state,
                onStateChange = { newState -> editState.value = newState }
            )

            Spacer(Modifier.height(16.dp))
            // The lambda is remembered with every value it captures as a key, so a change to any
            // of them builds a fresh lambda. testingText and testConnectionText are not keys
            // because only the button label uses them.
            val onTest: () -> Unit =
                remember(
                    context,
                    vibrationEnabled,
                    testing,
                    testResult,
                    scope,
                    isDefaultProvider,
                    testSucceeded,
                    editState,
                    openAiErrorMessages,
                    testSuccessNoModelsText,
                    testSuccessToastText
                ) {
                    {
                        vibrateIfEnabled(context, vibrationEnabled)
                        // testing is set to true before the coroutine starts, which disables the
                        // button on the next frame. Clearing testResult hides any earlier result
                        // text while the new test runs.
                        testing.value = true
                        testResult.value = ""
                        scope.launch {
                            runProviderTest(
                                isDefaultProvider = isDefaultProvider,
                                context = context,
                                openAiErrorMessages = openAiErrorMessages,
                                testSucceeded = testSucceeded,
                                testResult = testResult,
                                testing = testing,
                                editState = editState,
                                testSuccessNoModelsText = testSuccessNoModelsText,
                                testSuccessToastText = testSuccessToastText
                            )
                        }
                    }
                }
            // For example, a non-default provider with a base URL but a blank apiKey gives true,
            // which disables the test button. The default provider can always be tested, whatever
            // its fields hold.
            val isNonDefaultProviderMissingCredentials =
                !isDefaultProvider && (state.baseUrl.isBlank() || state.apiKey.isBlank())
            Button(
                onClick = onTest,
                enabled = !testing.value && !isNonDefaultProviderMissingCredentials,
                shape = RoundedCornerShape(16.dp)
            ) {
                // The label reads testing.value directly, so it switches between the two texts as
                // soon as the holder changes.
                Text(if (testing.value) testingText else testConnectionText)
            }
            val currentTestResult = testResult.value
            // A blank result, such as the empty string set when a test starts, leaves out both the
            // spacer and the text.
            if (currentTestResult.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                // The colour comes from whatever testSucceeded currently holds. The primary colour
                // is used when it is true and the error colour when it is false.
                val resultColor =
                    if (testSucceeded.value) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.error
                    }
                Text(
                    text = currentTestResult,
                    color = resultColor,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Spacer(Modifier.height(16.dp))
            // Arrangement.End pushes cancel and save to the right edge, with a 12.dp gap between
            // them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = onDismiss
                ) { Text(stringResource(R.string.cancel)) }
                Spacer(Modifier.width(12.dp))
                // editState.value is read inside the click handler, not captured during
                // composition. This way the latest edits are saved even though the lambda is
                // remembered only on onSave and editState.
                val onSaveClick = remember(onSave, editState) { { onSave(editState.value) } }
                Button(
                    onClick = onSaveClick
                ) { Text(stringResource(R.string.save)) }
            }
        }
    }
}
