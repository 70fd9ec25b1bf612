/*
 * Wraps AnimatedContent so that each change of page, of any state type, plays a combined slide,
 * fade and scale. The slide direction comes from where the old and new states sit in a
 * caller-given list. Entering and leaving pages use separate timings. Content is keyed by the
 * state itself, so equal states share one content slot.
 */
package com.norletro.ai.screen.kit

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Pages animate by their position in pageOrder. A later or equal index slides in from the
 * right, and an earlier one slides in from the left. A state missing from the list counts as
 * forward, and a duplicate state uses its first index.
 */
@Composable
fun <T> SmoothPageTransition(
    targetState: T,
    pageOrder: List<T>,
    modifier: Modifier = Modifier,
    label: String = "smoothPageTransition",
    content: @Composable AnimatedContentScope.(T) -> Unit
) {
    // Forward entries start one fifth of the width to the right, and the old page leaves one
    // seventh to the left; backward reverses both signs. With pageOrder [A, B, C] and a 1000 px
    // width, going from C to A gives fromIndex 2 and toIndex 0, so forward is false: the new page
    // starts at -200 and the old one ends at 142, since integer division truncates. Both pages are
    // partly visible between 40 and 190 ms. SizeTransform with clip off lets pages draw outside
    // the resizing bounds.
    AnimatedContent(
        targetState = targetState,
        modifier = modifier,
        transitionSpec = {
            val fromIndex = pageOrder.indexOf(initialState)
            val toIndex = pageOrder.indexOf(targetState)
            val forward = fromIndex == -1 || toIndex == -1 || toIndex >= fromIndex

            (
                slideInHorizontally(
                    animationSpec = tween(
                        durationMillis = 360,
                        easing = FastOutSlowInEasing
                    ),
                    initialOffsetX = { fullWidth -> if (forward) fullWidth / 5 else -fullWidth / 5 }
                ) + fadeIn(
                    animationSpec = tween(
                        durationMillis = 240,
                        delayMillis = 40,
                        easing = FastOutSlowInEasing
                    )
                ) + scaleIn(
                    animationSpec = tween(
                        durationMillis = 320,
                        easing = FastOutSlowInEasing
                    ),
                    initialScale = 0.985f
                )
                ).togetherWith(
                slideOutHorizontally(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutSlowInEasing
                    ),
                    targetOffsetX = { fullWidth -> if (forward) -fullWidth / 7 else fullWidth / 7 }
                ) + fadeOut(
                    animationSpec = tween(
                        durationMillis = 190,
                        easing = FastOutSlowInEasing
                    )
                ) + scaleOut(
                    animationSpec = tween(
                        durationMillis = 260,
                        easing = FastOutSlowInEasing
                    ),
                    targetScale = 0.992f
                )
                ).using(
                SizeTransform(clip = false) { _, _ ->
                    spring(
                        dampingRatio = 1f,
                        stiffness = 400f
                    )
                }
            )
        },
        contentAlignment = Alignment.Center,
        label = label,
        contentKey = { it }
    ) { targetPage ->
        content(targetPage)
    }
}
