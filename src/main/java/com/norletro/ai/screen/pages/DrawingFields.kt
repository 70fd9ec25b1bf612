/*
 * Renders the drawing-prompt input block as a section title followed by six full-width outlined
 * text fields. Each field is bound both ways to one MutableState<String> that the caller owns.
 * Typing writes straight into that state, and the field reads it back on the next recomposition,
 * so the caller holds every value and can read them all when it builds a request. No text is
 * checked, trimmed or combined here.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norletro.ai.R

/**
 * Declared on ColumnScope, so it can only be called inside a Column, which stacks the title,
 * fields and spacers vertically. The caller must keep each state across recompositions, or typed
 * text is lost.
 */
@Composable
internal fun ColumnScope.DrawingSection(
    subject: MutableState<String>,
    style: MutableState<String>,
    composition: MutableState<String>,
    lighting: MutableState<String>,
    ratio: MutableState<String>,
    negative: MutableState<String>
) {
    SectionTitle(stringResource(id = R.string.drawing_section_description))
    // The subject field is the only one with a placeholder. It opens four lines tall and has a
    // rounder 22.dp corner, while the four fields after it use 20.dp.
    OutlinedTextField(
        value = subject.value,
        onValueChange = { subject.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = stringResource(id = R.string.provider_drawing_subject)) },
        placeholder = { Text(text = stringResource(id = R.string.provider_drawing_subject_placeholder)) },
        minLines = 4,
        shape = RoundedCornerShape(22.dp)
    )
    Spacer(modifier = Modifier.height(12.dp))
    // Style, composition, lighting and ratio are each forced to a single line, so pressing Enter
    // does not add a line break to them.
    OutlinedTextField(
        value = style.value,
        onValueChange = { style.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = stringResource(id = R.string.provider_drawing_style)) },
        singleLine = true,
        shape = RoundedCornerShape(20.dp)
    )
    Spacer(modifier = Modifier.height(12.dp))
    OutlinedTextField(
        value = composition.value,
        onValueChange = { composition.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = stringResource(id = R.string.provider_drawing_composition)) },
        singleLine = true,
        shape = RoundedCornerShape(20.dp)
    )
    Spacer(modifier = Modifier.height(12.dp))
    OutlinedTextField(
        value = lighting.value,
        onValueChange = { lighting.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = stringResource(id = R.string.provider_drawing_lighting)) },
        singleLine = true,
        shape = RoundedCornerShape(20.dp)
    )
    Spacer(modifier = Modifier.height(12.dp))
    // Ratio takes free text like the other fields, and nothing here checks its format.
    OutlinedTextField(
        value = ratio.value,
        onValueChange = { ratio.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = stringResource(id = R.string.provider_drawing_ratio)) },
        singleLine = true,
        shape = RoundedCornerShape(20.dp)
    )
    Spacer(modifier = Modifier.height(12.dp))
    // Negative text may wrap and starts two lines tall, unlike the single-line fields above it.
    OutlinedTextField(
        value = negative.value,
        onValueChange = { negative.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = stringResource(id = R.string.provider_drawing_negative)) },
        minLines = 2,
        shape = RoundedCornerShape(20.dp)
    )
}
