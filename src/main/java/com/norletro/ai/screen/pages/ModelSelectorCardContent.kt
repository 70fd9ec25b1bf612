/*
 * Shows the models as a scrollable list of radio rows, where tapping a row or its radio button
 * passes that model's id to onSelectModel. The checked row is found by comparing each id with
 * currentModelText, and the caller's modelListState drives scrolling.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norletro.ai.model.AiModel
import com.norletro.ai.screen.AiChatUiState

@Composable
internal fun ColumnScope.ModelSelectorCardContent(
    modelListState: LazyListState,
    displayedModels: List<AiModel>,
    currentModelText: String,
    onSelectModel: (String) -> Unit,
    state: AiChatUiState
) {
    // The item builder is remembered and rebuilt only when one of its four keys changes, so
    // recompositions with equal inputs hand LazyColumn the same content.
    val content: LazyListScope.() -> Unit = remember(displayedModels, currentModelText, onSelectModel, state) {
        {
            // Because the key includes the index, moving a model gives it a new key: id "a" at
            // index 2 keys as "a_2".
            itemsIndexed(
                items = displayedModels,
                // Position is part of the key so repeated ids stay distinct
                key = { index, model -> "${model.id}_$index" }
            ) { _, model ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelectModel(model.id) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Equality is exact, so if an id appears twice, both rows show as selected.
                    RadioButton(
                        selected = model.id == currentModelText,
                        onClick = { onSelectModel(model.id) }
                    )
                    Text(text = model.id)
                }
            }
        }
    }

    // The 180 to 360 dp bound makes long lists scroll inside the card instead of stretching it.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 180.dp, max = 360.dp)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        state = modelListState,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}
