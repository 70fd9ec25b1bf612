/*
 * Renders the drawing page's description inputs inside the caller's Column: a header line, then
 * six outlined text fields, each bound two-way to one MutableState<String> the caller passes in.
 * Every keystroke writes straight into that state, so the caller owns the values and recomposition
 * reads them back from it. Nothing here validates, trims or limits the text. The fields keep a
 * fixed order with 10 dp gaps between them, and the ratio and negative-prompt fields share the
 * last row.
 */
package com.norletro.ai.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.WandSparkles
import com.norletro.ai.R

/** 绘图页设置面板内的描述字段：标题行、提示词、风格、构图、光照，以及并排的比例和反向提示词输入框。 */
@Composable
internal fun ColumnScope.DrawingFieldsContent(
    prompt: MutableState<String>,
    style: MutableState<String>,
    composition: MutableState<String>,
    lighting: MutableState<String>,
    ratio: MutableState<String>,
    negative: MutableState<String>,
) {
    HeaderLine(Lucide.WandSparkles, stringResource(R.string.drawing_section_description), stringResource(R.string.drawing_page_desc))
    Spacer(Modifier.height(14.dp))
    // minLines = 4 keeps the prompt box at least four lines tall even when it is empty, while
    // still letting it grow as the text gets longer; the other fields use the default height.
    OutlinedTextField(
        value = prompt.value,
        onValueChange = { prompt.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.drawing_prompt)) },
        minLines = 4,
    )
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = style.value,
        onValueChange = { style.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.drawing_style)) },
    )
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = composition.value,
        onValueChange = { composition.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.drawing_composition)) },
    )
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = lighting.value,
        onValueChange = { lighting.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.drawing_lighting)) },
    )
    Spacer(Modifier.height(10.dp))
    // Top alignment keeps both fields level at their top edge when one label or value makes its
    // field taller than the other.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both fields get weight(1f), so they split the row's width minus the 10 dp gap evenly;
        // Modifier.weight resolves here because this lambda runs in RowScope.
        OutlinedTextField(
            value = ratio.value,
            onValueChange = { ratio.value = it },
            modifier = Modifier.weight(1f),
            label = { Text(stringResource(R.string.drawing_ratio)) },
        )
        OutlinedTextField(
            value = negative.value,
            onValueChange = { negative.value = it },
            modifier = Modifier.weight(1f),
            label = { Text(stringResource(R.string.drawing_negative)) },
        )
    }
}
