/*
 * Renders a card that shows streamed reasoning text under a header with a live elapsed time.
 * ReasoningTimeline keeps a three-way display state keyed on startedAt, a clock that ticks while
 * loading, and a title taken from the latest bold line of the text. Header clicks move between the
 * states, and the state sets how tall the scrolling detail text may grow. While loading, new text
 * reopens a collapsed card and scrolls to the newest line, and the header pulses with a moving
 * highlight band. When loading ends, the card collapses and the header shows a fixed label with
 * the final duration.
 */
package com.norletro.ai.screen.kit

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import me.quanebex.hugeicons.HugeIcons
import me.quanebex.hugeicons.stroke.Idea01
import java.util.Locale
import kotlin.math.max

/**
 * Header plus detail card for one reasoning run. startedAt keys the local state, and a null
 * finishedAt means the duration is still counted from the ticking clock.
 */
@Composable
fun ReasoningTimeline(
    reasoning: String,
    loading: Boolean,
    startedAt: Long,
    finishedAt: Long?,
    modifier: Modifier = Modifier,
) {
    // Keyed on startedAt, so a new run starts over. It begins in Preview if it is already loading
    // and Collapsed otherwise.
    var displayState by remember(startedAt) {
        mutableStateOf(
            if (loading) ReasoningDisplayState.Preview else ReasoningDisplayState.Collapsed
        )
    }
    // Moves forward only through the ticker effect below, so it stays still once loading is false.
    var now by remember(startedAt) { mutableLongStateOf(System.currentTimeMillis()) }
    // Re-parsed only when the text changes, not on every clock tick.
    val title = remember(reasoning) { extractReasoningStage(reasoning) }
    val scrollState = rememberScrollState()
    // For example, startedAt 1000 with now 3300 gives a duration of 2300 ms, shown as "2.3s".
    val duration = formatReasoningDuration(startedAt, finishedAt ?: now)
    val timelineLineColor = MaterialTheme.colorScheme.outlineVariant
    val chevronRotation = if (displayState == ReasoningDisplayState.Expanded) 180f else 0f

    // Re-runs on every new chunk of text and on every change of loading. While loading, it lifts
    // Collapsed to Preview but leaves a user's Expanded alone. When loading ends, it collapses any
    // open state, Expanded included.
    LaunchedEffect(reasoning, loading) {
        if (loading) {
            if (displayState == ReasoningDisplayState.Collapsed) {
                displayState = ReasoningDisplayState.Preview
            }
            // Reads maxValue when the effect starts. A new chunk cancels this scroll and starts a
            // fresh one toward the new bottom.
            scrollState.animateScrollTo(scrollState.maxValue)
        } else if (displayState != ReasoningDisplayState.Collapsed) {
            displayState = ReasoningDisplayState.Collapsed
        }
    }

    // The captured loading value is fixed for each launch, so a run launched with false skips the
    // loop. isActive ends the loop when loading changes and the effect is cancelled. Ticks come
    // about every 50 ms.
    LaunchedEffect(loading) {
        while (loading && isActive) {
            now = System.currentTimeMillis()
            delay(50)
        }
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
        ) {
            // Draws the rail 12dp in, which is the centre of the 24dp icon slot. The max keeps the
            // end from rising above the 24dp start, so a short card draws a zero-length line
            // instead of one running upward.
            Canvas(modifier = Modifier.matchParentSize()) {
                val railX = 12.dp.toPx()
                val railTop = 24.dp.toPx()
                drawLine(
                    color = timelineLineColor,
                    start = Offset(railX, railTop),
                    end = Offset(railX, max(size.height - 18.dp.toPx(), railTop)),
                    strokeWidth = 1.dp.toPx(),
                )
            }

            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.small)
                        .clickable {
                            // Preview and Collapsed both open to Expanded. Expanded closes back to
                            // Preview while loading and to Collapsed once loading is over.
                            displayState = when (displayState) {
                                ReasoningDisplayState.Expanded -> {
                                    if (loading) ReasoningDisplayState.Preview else ReasoningDisplayState.Collapsed
                                }

                                ReasoningDisplayState.Preview -> ReasoningDisplayState.Expanded
                                ReasoningDisplayState.Collapsed -> ReasoningDisplayState.Expanded
                            }
                        }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Box(
                        modifier = Modifier.width(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Filled with the card's own colour so that it hides the part of the rail
                        // that runs behind the icon.
                        Box(
                            modifier = Modifier
                                .size(20.dp)
                                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                            contentAlignment = Alignment.Center,
                        ) {
                            ReasoningIdeaIcon(loading = loading)
                        }
                    }

                    // Shows the extracted title only while loading. Otherwise it shows the fixed
                    // label with the duration, so every change of that string is a new target. New
                    // text slides in from below and the old text slides out upward.
                    AnimatedContent(
                        targetState = if (loading && title != null) title else "思考过程 $duration",
                        modifier = Modifier.weight(1f),
                        transitionSpec = {
                            (slideInVertically(
                                animationSpec = tween(durationMillis = 180),
                                initialOffsetY = { it }
                            ) + fadeIn(animationSpec = tween(durationMillis = 180))) togetherWith
                                (slideOutVertically(
                                    animationSpec = tween(durationMillis = 140),
                                    targetOffsetY = { -it }
                                ) + fadeOut(animationSpec = tween(durationMillis = 140)))
                        },
                        label = "reasoningTitle"
                    ) { targetText ->
                        ReasoningTitleText(
                            text = targetText,
                            loading = loading
                        )
                    }

                    // The duration gets its own pulsing label only when the title has taken the
                    // header text.
                    if (loading && title != null) {
                        Text(
                            text = duration,
                            modifier = Modifier.reasoningPulse(),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.secondary
                        )
                    }

                    // Turned 180 degrees, so it points up, only in Expanded.
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier
                            .size(18.dp)
                            .rotate(chevronRotation),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // Detail area, visible in the preview and expanded states.
                AnimatedVisibility(
                    visible = displayState != ReasoningDisplayState.Collapsed,
                    enter = fadeIn(animationSpec = tween(120)) + expandVertically(
                        animationSpec = tween(180, easing = FastOutSlowInEasing)
                    ),
                    exit = fadeOut(animationSpec = tween(90)) + shrinkVertically(
                        animationSpec = tween(150, easing = FastOutSlowInEasing)
                    )
                ) {
                    // Receives the same scrollState that the loading effect scrolls to the bottom.
                    ReasoningDetail(
                        scrollState = scrollState,
                        loading = loading,
                        reasoning = reasoning,
                        displayState = displayState,
                    )
                }
            }
        }
    }
}

/** Preview shows a short window that follows the newest text; Expanded shows the whole text. */
enum class ReasoningDisplayState { Preview, Collapsed, Expanded }

/**
 * Keeps the header to one line, with an ellipsis for long titles. The highlight sweep runs only
 * while loading.
 */
@Composable
private fun ReasoningTitleText(text: String, loading: Boolean) {
    Text(
        text = text,
        modifier = if (loading) Modifier.reasoningPulse() else Modifier,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Caps the height at 96dp in Preview and 360dp otherwise, so longer text scrolls inside that box.
 * The text is drawn fainter while still loading.
 */
@Composable
private fun ReasoningDetail(
    scrollState: ScrollState,
    loading: Boolean,
    reasoning: String,
    displayState: ReasoningDisplayState,
) {
    // The 32dp start inset puts the text right of the rail and the header icon slot.
    Text(
        text = reasoning.trim(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 32.dp, end = 4.dp, bottom = 10.dp)
            .heightIn(max = if (displayState == ReasoningDisplayState.Preview) 96.dp else 360.dp)
            .verticalScroll(scrollState),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (loading) 0.72f else 0.86f)
    )
}

/**
 * The infinite transition runs whether or not loading is true. Alpha goes from 0.45 to 1 and back,
 * 720 ms each way, but it is only applied while loading.
 */
@Composable
private fun ReasoningIdeaIcon(loading: Boolean) {
    val transition = rememberInfiniteTransition(label = "reasoningIdeaPulse")
    val alpha by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 720),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "reasoningIdeaAlpha"
    )
    Icon(
        imageVector = HugeIcons.Idea01,
        contentDescription = null,
        modifier = Modifier
            .size(16.dp)
            .graphicsLayer { this.alpha = if (loading) alpha else 1f },
        tint = MaterialTheme.colorScheme.secondary
    )
}

/**
 * Sweeps a translucent diagonal band across the content, starting over every 1200 ms.
 */
@Composable
private fun Modifier.reasoningPulse(): Modifier {
    val transition = rememberInfiniteTransition(label = "reasoningTextPulse")
    val shift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200),
            repeatMode = RepeatMode.Restart,
        ),
        label = "reasoningTextPhase"
    )
    val highlightColor = MaterialTheme.colorScheme.onSecondaryContainer
    // An alpha just below 1 makes the content draw into its own layer. The SrcAtop rectangle then
    // blends only with the text's pixels and not with the card behind it.
    return this
        .graphicsLayer { alpha = 0.99f }
        .drawWithCache {
            // The band is 70% of the width, and the max keeps it above zero on an empty layout. x
            // runs from -bandWidth to width + bandWidth. With a width of 100, it runs from -70 to
            // 170, so the band starts and ends fully outside the content.
            val bandWidth = max(size.width, 1f) * 0.7f
            val x = -bandWidth + shift * (size.width + bandWidth * 2f)
            val brush = Brush.linearGradient(
                colors = listOf(
                    Color.Transparent,
                    highlightColor.copy(alpha = 0.42f),
                    Color.Transparent,
                ),
                start = Offset(x, 0f),
                end = Offset(x + bandWidth, size.height),
            )
            // The content is drawn first so that SrcAtop can tint only where the text has already
            // painted.
            onDrawWithContent {
                drawContent()
                drawRect(
                    brush = brush,
                    blendMode = BlendMode.SrcAtop,
                )
            }
        }
}

/**
 * Walks the lines from last to first and takes the first line that is wholly wrapped in double
 * asterisks. It returns the inner text, trimmed and cut to 72 characters, so "a\n**Checking**\nb"
 * gives "Checking". If no such line exists, it falls back to the last line that is 4 to 72
 * characters long after its leading #, -, * and spaces are stripped, and that is not a code fence.
 * Null means the header shows the label instead.
 */
private fun extractReasoningStage(reasoning: String): String? {
    return reasoning
        .lineSequence()
        .toList()
        .asReversed()
        .asSequence()
        .map { it.trim() }
        .mapNotNull { line ->
            BoldTitleRegex.matchEntire(line)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        }
        .firstOrNull()
        ?.take(72)
        ?: reasoning
            .lineSequence()
            .map { it.trim().trimStart('#', '-', '*', ' ') }
            .filter { it.length in 4..72 && !it.startsWith("```") }
            .lastOrNull()
}

/**
 * A negative span, where the end is before the start, is clamped to "0.0s". The default locale may
 * use a comma as the decimal separator, as in "2,3s".
 */
private fun formatReasoningDuration(startedAt: Long, endedAt: Long): String {
    val durationMs = (endedAt - startedAt).coerceAtLeast(0L)
    return String.format(Locale.getDefault(), "%.1fs", durationMs / 1000.0)
}

/**
 * Anchored at both ends, so a bold run inside a longer line does not count as a title.
 */
private val BoldTitleRegex = Regex("^\\*\\*(.+?)\\*\\*$")
