package com.norletro.ai.screen.pages

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norletro.ai.R
import com.norletro.ai.data.network.OpenAiCompatibleApi
import com.norletro.ai.data.network.OpenAiErrorMessages

// Name, base URL, API key and system prompt of the provider being edited.
@Composable
internal fun ProviderEditFields(state: ProviderEditState, onStateChange: (ProviderEditState) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(state.name, { onStateChange(state.copy(name = it)) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.provider_name)) }, singleLine = true)
        OutlinedTextField(state.baseUrl, { onStateChange(state.copy(baseUrl = it)) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.base_url)) }, singleLine = true)
        OutlinedTextField(state.apiKey, { onStateChange(state.copy(apiKey = it)) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.api_key)) }, singleLine = true)
        OutlinedTextField(state.systemPrompt, { onStateChange(state.copy(systemPrompt = it)) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.system_prompt_label)) }, minLines = 2)
    }
}

/**
 * Loads the model list with the edited settings: success reports the model count (or that the
 * list is empty) and shows a toast; failure reports the error. testing is cleared either way.
 */
internal suspend fun runProviderTest(
    isDefaultProvider: Boolean,
    context: Context,
    openAiErrorMessages: OpenAiErrorMessages,
    testSucceeded: MutableState<Boolean>,
    testResult: MutableState<String>,
    testing: MutableState<Boolean>,
    editState: MutableState<ProviderEditState>,
    testSuccessNoModelsText: String,
    testSuccessToastText: String
) {
    OpenAiCompatibleApi().listModels(editState.value.toProviderConfig(), openAiErrorMessages)
        .onSuccess { models ->
            testSucceeded.value = true
            testResult.value = if (models.isEmpty()) testSuccessNoModelsText else context.getString(R.string.test_success_models, models.size)
            Toast.makeText(context, testSuccessToastText, Toast.LENGTH_SHORT).show()
        }
        .onFailure { error ->
            testSucceeded.value = false
            testResult.value = context.getString(R.string.test_failed) + error.message.orEmpty()
        }
    testing.value = false
}
