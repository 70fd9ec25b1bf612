/*
 * Builds two frosted-glass settings visuals, each a WindowBlurSurface with a faint three-stop
 * gradient from the current color scheme drawn over the blur. SettingsGlassPanel is a full-width
 * rounded container whose column content comes from the caller. AssistFeatureCard is a clickable
 * tile that shows one SettingsAssistEntry as an icon, a bold title and a muted subtitle. The card
 * uses a smaller radius, less blur and lower light and dark overlay alphas than the panel.
 */
package com.norletro.ai.screen.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norletro.ai.more.SettingsAssistEntry
import com.norletro.ai.screen.kit.WindowBlurSurface

/**
 * Appends fillMaxWidth after the caller's modifier, so the panel stretches to the available width
 * unless an earlier modifier in the chain already constrains it.
 */
@Composable
fun SettingsGlassPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The 28 dp corner radius equals the cornerRadius below; AssistFeatureCard pairs 24 dp with 24
    // dp the same way.
    val shape = RoundedCornerShape(28.dp)
    // The color scheme is read from the theme here, so the gradient stops follow whichever light
    // or dark scheme is active.
    val colors = MaterialTheme.colorScheme
    WindowBlurSurface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        contentAlignment = Alignment.TopStart,
        blurRadius = 92.dp,
        cornerRadius = 28.dp,
        lightOverlayAlpha = 0.52f,
        darkOverlayAlpha = 0.66f,
    ) {
        // Gradient alphas of 0.04 to 0.06 only tint the blur. The background comes before padding,
        // so the gradient also fills the 18 dp inset around the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(
                            colors.surface.copy(alpha = 0.06f),
                            colors.surfaceVariant.copy(alpha = 0.04f),
                            colors.primaryContainer.copy(alpha = 0.06f),
                        ),
                    ),
                )
                .padding(18.dp),
            content = content,
        )
    }
}

@Composable
fun AssistFeatureCard(
    entry: SettingsAssistEntry,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    val colors = MaterialTheme.colorScheme
    // With a remembered interaction source and indication set to null, taps run onClick but draw
    // no ripple or pressed highlight.
    val source = remember { MutableInteractionSource() }
    WindowBlurSurface(
        modifier = modifier
            .clip(shape)
            .clickable(interactionSource = source, indication = null, onClick = onClick),
        shape = shape,
        contentAlignment = Alignment.TopStart,
        blurRadius = 78.dp,
        cornerRadius = 24.dp,
        lightOverlayAlpha = 0.46f,
        darkOverlayAlpha = 0.60f,
    ) {
        // The first stop is primaryContainer at 0.10, stronger than any stop in the panel, so
        // cards read slightly more accented than the panel.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(
                            colors.primaryContainer.copy(alpha = 0.10f),
                            colors.surface.copy(alpha = 0.06f),
                            colors.surfaceVariant.copy(alpha = 0.05f),
                        ),
                    ),
                )
                .padding(16.dp),
        ) {
            Icon(
                imageVector = entry.icon.imageVector,
                contentDescription = entry.title,
                modifier = Modifier.size(28.dp),
                tint = colors.primary,
            )
            Spacer(Modifier.height(12.dp))
            Text(entry.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            // minLines = 2 reserves two lines of height, so a one-line subtitle still gives the
            // card the same text height as a two-line one.
            Text(
                entry.subtitle,
                color = colors.onSurfaceVariant,
                minLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
