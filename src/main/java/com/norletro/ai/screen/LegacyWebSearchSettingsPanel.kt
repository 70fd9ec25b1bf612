/*
 * Renders the web search section: a header, an enable switch bound to state.webSearchEnabled, and
 * a provider group. Both controls report changes only through the two callbacks.
 */
package com.norletro.ai.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MessageCircle

class LegacyWebSearchSettingsPanel(
    private val state: AiChatUiState,
    private val onWebSearchEnabledChange: (Boolean) -> Unit,
    private val onWebSearchProviderChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        HeaderLine(Lucide.MessageCircle, "联网搜索", "控制聊天页工具区中的联网搜索偏好")

        Spacer(modifier = Modifier.height(14.dp))
        // The subtitle repeats the header's subtitle text word for word.
        SwitchRow(
            title = "启用联网搜索",
            subtitle = "控制聊天页工具区中的联网搜索偏好",
            checked = state.webSearchEnabled,
            onCheckedChange = onWebSearchEnabledChange,
        )

        SettingsGroup(title = "搜索服务") {
            // A new provider group is built on each recomposition. The trailing () calls its
            // invoke, and without it the object is created and discarded, leaving the group empty.
            LegacyWebSearchProviderGroup(state, onWebSearchProviderChange)()
        }
    }
}
