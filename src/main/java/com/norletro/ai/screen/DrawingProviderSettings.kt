/*
 * Draws the drawing-provider section of the settings column from an AiChatUiState snapshot and
 * holds no state of its own. Every user action goes out through the callbacks the caller supplies.
 * The provider list and the active id go to ProviderStrip, and the editor appears only while a
 * drawing provider is active. Editing a provider and saving the settings are separate callbacks.
 */
package com.norletro.ai.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plug
import com.norletro.ai.R
import com.norletro.ai.model.AiProvider

/** 绘图页的接口设置：标题行、绘图供应商条、当前供应商的编辑器（若有）和保存按钮。 */
@Composable
internal fun ColumnScope.DrawingProviderSettings(
    state: AiChatUiState,
    onSelectDrawingProvider: (String) -> Unit,
    onAddDrawingProvider: () -> Unit,
    onRemoveDrawingProvider: (String) -> Unit,
    onUpdateDrawingProvider: (String, String, String, String, String) -> Unit,
    onSaveSettings: () -> Unit,
) {
    HeaderLine(Lucide.Plug, stringResource(R.string.settings_api_title), stringResource(R.string.settings_api_subtitle))
    Spacer(Modifier.height(14.dp))
    ProviderStrip(
        providers = state.drawingProviders,
        activeId = state.activeDrawingProviderId,
        onSelect = onSelectDrawingProvider,
        onAdd = onAddDrawingProvider,
        onRemove = onRemoveDrawingProvider,
    )
    // When activeDrawingProvider is null, both the 12 dp spacer and the editor are skipped, so the
    // strip runs straight into the 8 dp gap above the save button.
    state.activeDrawingProvider?.let { provider: AiProvider ->
        Spacer(Modifier.height(12.dp))
        // The five-String update callback is passed through unchanged, so DrawingProviderEditor
        // decides what each argument carries.
        DrawingProviderEditor(provider, onUpdateDrawingProvider)
    }
    Spacer(Modifier.height(8.dp))
    // onSaveSettings is used directly as onClick, so every tap calls it with no confirmation step.
    FilledTonalButton(
        onClick = onSaveSettings,
        shape = RoundedCornerShape(18.dp),
    ) { Text(stringResource(R.string.save_devices_button)) }
}
