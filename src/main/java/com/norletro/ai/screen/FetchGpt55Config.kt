/*
 * Fetches the activity configuration from the view model's client.
 */
package com.norletro.ai.screen

import com.norletro.ai.activity.Gpt55ActivityConfig

internal suspend fun fetchGpt55Config(viewModel: AiChatViewModel): Gpt55ActivityConfig {
    return viewModel.gpt55ActivityClient.fetch()
}
