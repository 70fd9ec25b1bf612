/*
 * Draws a four-tab bottom navigation bar in Compose. BottomNavBar normalizes the free-form style
 * strings, picks the bar shape, padding and container, and passes a click handler to
 * AnimatedBottomNavContent. That content puts a sliding rounded indicator behind a Row of
 * equal-weight BottomNavItem cells, so the indicator's x offset (item width times selected index)
 * lines up with the cell whose key is selected. Each item animates its height, icon scale, colors
 * and label visibility from its selected flag and the normalized label style. Only the selectedTab
 * key flows down the chain, and tab changes flow back up through onTabChange.
 */
package com.norletro.ai.screen.kit

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MessageCircle
import com.composables.icons.lucide.Palette
import com.composables.icons.lucide.Settings
import com.composables.icons.lucide.Sparkles
import com.norletro.ai.R
import com.norletro.ai.tool.VibrationUtil

/**
 * 自定义底部导航栏。
 *
 * style 归一化为 "none" 时不显示；开启模糊且半径大于 0 时使用 LiquidGlassSurface，
 * 否则使用透明的 Surface 承载。
 */
@Composable
fun BottomNavBar(
    style: String,
    selectedTab: String,
    onTabChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    vibrationEnabled: Boolean = false,
    labelStyle: String = "selected",
    navigationEffectStyle: String = "aura",
    blurEnabled: Boolean = false,
    blurRadius: androidx.compose.ui.unit.Dp = 0.dp,
    darkMode: Boolean = isSystemInDarkTheme()
) {
    // Any style not in the alias lists becomes "m3", which gets the non-capsule layout: full width
    // with only the top corners rounded.
    val normalizedStyle = normalizeNavStyle(style)
    if (normalizedStyle == "none") return
    val context = LocalContext.current
    // The list is rebuilt on every recomposition. Its order sets both the indicator index and the
    // left-to-right item order, and it always holds four entries, so the width division in
    // AnimatedBottomNavContent never divides by zero.
    val destinations = listOf(
        BottomNavDestination("chat", Lucide.MessageCircle, stringResource(R.string.chat)),
        BottomNavDestination("drawing", Lucide.Palette, stringResource(R.string.config)),
        BottomNavDestination("other", Lucide.Sparkles, stringResource(R.string.other)),
        BottomNavDestination("settings", Lucide.Settings, stringResource(R.string.settings))
    )
    // The default "selected" maps to "activeOnly", and unknown values map to "none", which hides
    // every label.
    val normalizedLabelStyle = normalizeLabelStyle(labelStyle)
    val normalizedEffectStyle = normalizeEffectStyle(navigationEffectStyle)

    val capsuleStyle = normalizedStyle == "capsule"
    val shape = if (capsuleStyle) {
        RoundedCornerShape(30.dp)
    } else {
        RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)
    }
    // The capsule sits 28dp in from each side and 8dp off the bottom. navigationBarsPadding comes
    // after the outer padding, and Surface applies its shape inside the modifier it receives, so
    // in both styles the drawn bar sits above the system navigation inset.
    val barModifier = if (capsuleStyle) {
        modifier
            .fillMaxWidth()
            .padding(horizontal = 28.dp, vertical = 8.dp)
            .navigationBarsPadding()
    } else {
        modifier
            .fillMaxWidth()
            .navigationBarsPadding()
    }

    // Built once and reused by both container branches below, so the items behave the same with or
    // without blur.
    val content: @Composable () -> Unit = {
        val onTabClick = remember(selectedTab, onTabChange, vibrationEnabled, context) {
            { destination: BottomNavDestination ->
                if (vibrationEnabled) VibrationUtil.vibrateShort(context)
                // Vibration fires on every tap, even on the current tab. The callback runs only
                // for a different key, so re-tapping never reports a change. The enclosing
                // remember is keyed on selectedTab, so this comparison always sees the current
                // value.
                if (selectedTab != destination.key) onTabChange(destination.key)
            }
        }
        AnimatedBottomNavContent(
            destinations = destinations,
            selectedTab = selectedTab,
            labelStyle = normalizedLabelStyle,
            effectStyle = normalizedEffectStyle,
            vibrationEnabled = vibrationEnabled,
            onClick = onTabClick
        )
    }
    val colors = MaterialTheme.colorScheme
    // The gradient and hairline border are drawn on the inner Box in both branches. Dark mode uses
    // three surface-container stops and a primary-tinted border; light mode uses two stops and a
    // faint outline.
    val premiumSurface = Modifier
        .fillMaxWidth()
        .background(
            brush = if (darkMode) {
                Brush.linearGradient(
                    listOf(
                        colors.surfaceContainerHigh.copy(alpha = 0.96f),
                        colors.surfaceContainer.copy(alpha = 0.9f),
                        colors.surfaceContainerLowest.copy(alpha = 0.94f)
                    )
                )
            } else {
                Brush.linearGradient(
                    listOf(
                        colors.surface.copy(alpha = 0.98f),
                        colors.surfaceVariant.copy(alpha = 0.92f)
                    )
                )
            },
            shape = shape
        )
        .border(
            width = 1.dp,
            color = if (darkMode) colors.primary.copy(alpha = 0.20f) else colors.outline.copy(alpha = 0.10f),
            shape = shape
        )

    if (blurEnabled && blurRadius > 0.dp) {
        LiquidGlassSurface(
            modifier = barModifier,
            shape = shape,
            contentAlignment = Alignment.Center,
            blurEnabled = true,
            blurRadius = blurRadius
        ) {
            Box(modifier = premiumSurface, contentAlignment = Alignment.TopStart) {
                content()
            }
        }
    } else {
        // Dark mode takes precedence in both when blocks. A dark bar gets 10dp tonal and 14dp
        // shadow elevation in either style, a light capsule gets 6dp and 10dp, and a light m3 bar
        // gets 3dp with no shadow. The Surface color is transparent, so only premiumSurface paints
        // the fill.
        Surface(
            modifier = barModifier,
            shape = shape,
            color = Color.Transparent,
            tonalElevation = when {
                darkMode -> 10.dp
                capsuleStyle -> 6.dp
                else -> 3.dp
            },
            shadowElevation = when {
                darkMode -> 14.dp
                capsuleStyle -> 10.dp
                else -> 0.dp
            }
        ) {
            Box(modifier = premiumSurface, contentAlignment = Alignment.TopStart) {
                content()
            }
        }
    }
}

/**
 * The indicator and the Row share one BoxWithConstraints. The indicator Box is emitted first, so
 * it is drawn behind the items.
 */
@Composable
private fun AnimatedBottomNavContent(
    destinations: List<BottomNavDestination>,
    selectedTab: String,
    labelStyle: String,
    effectStyle: String,
    vibrationEnabled: Boolean,
    onClick: (BottomNavDestination) -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // A selectedTab that matches no key gives -1, which is clamped to 0. The indicator then rests
    // under the first tab while no item is drawn as selected.
    val selectedIndex = destinations.indexOfFirst { it.key == selectedTab }.coerceAtLeast(0)
    // The container is 58dp or 66dp tall; minus 6dp of vertical padding on each side, that leaves
    // 46dp or 54dp. The 44dp or 52dp indicator is therefore 2dp shorter than the inner space.
    val indicatorHeight = if (labelStyle == "none") 44.dp else 52.dp

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (labelStyle == "none") 58.dp else 66.dp)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // maxWidth here already excludes the 8dp horizontal padding, and each Row item takes
        // weight 1f of that same width, so slots and indicator align. Example: a 376dp bar leaves
        // 360dp, each of the four items is 90dp, and selecting "other" (index 2) targets an offset
        // of 180dp.
        val itemWidth = maxWidth / destinations.size
        // A damping ratio of 1 slides without overshoot. The target changes whenever the selected
        // index or the measured width changes.
        val indicatorOffset by animateDpAsState(
            targetValue = itemWidth * selectedIndex,
            animationSpec = spring(
                dampingRatio = 1f,
                stiffness = 400f
            ),
            label = "bottomNavIndicatorOffset"
        )
        // Unknown effect styles were already mapped to "aura", so the else branch gives aura its
        // 0.84 alpha.
        val indicatorAlpha by animateFloatAsState(
            targetValue = when (effectStyle) {
                "comet" -> 0.9f
                "prism" -> 0.78f
                else -> 0.84f
            },
            animationSpec = tween(220, easing = FastOutSlowInEasing),
            label = "bottomNavIndicatorAlpha"
        )
        val indicatorHeightAnimated by animateDpAsState(
            targetValue = indicatorHeight,
            animationSpec = tween(240, easing = FastOutSlowInEasing),
            label = "bottomNavIndicatorHeight"
        )
        // The target color embeds the animated alpha, so while the alpha animates the color target
        // is recomputed. Comet uses primary, prism uses tertiaryContainer, and aura uses
        // primaryContainer.
        val indicatorColor by animateColorAsState(
            targetValue = when (effectStyle) {
                "comet" -> colors.primary.copy(alpha = indicatorAlpha)
                "prism" -> colors.tertiaryContainer.copy(alpha = indicatorAlpha)
                else -> colors.primaryContainer.copy(alpha = indicatorAlpha)
            },
            animationSpec = tween(280, easing = FastOutSlowInEasing),
            label = "bottomNavIndicatorColor"
        )
        // Prism gets a stronger outline (0.26 versus 0.18) over its lighter fill.
        val indicatorBorderColor by animateColorAsState(
            targetValue = colors.primary.copy(alpha = if (effectStyle == "prism") 0.26f else 0.18f),
            animationSpec = tween(280, easing = FastOutSlowInEasing),
            label = "bottomNavIndicatorBorder"
        )

        // Padding follows width, so the visible pill is 8dp narrower than its slot and inset 4dp
        // on each side. Its 22dp corners match the item shape.
        Box(
            modifier = Modifier
                .offset(x = indicatorOffset)
                .width(itemWidth)
                .height(indicatorHeightAnimated)
                .padding(horizontal = 4.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(indicatorColor)
                .border(1.dp, indicatorBorderColor, RoundedCornerShape(22.dp))
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            destinations.forEach { destination ->
                val selected = selectedTab == destination.key
                // Keyed on destination and onClick, so each cell keeps the same click lambda
                // across recompositions until either changes.
                val itemClick = remember(destination, onClick) {
                    { onClick(destination) }
                }
                BottomNavItem(
                    destination = destination,
                    selected = selected,
                    labelStyle = labelStyle,
                    onClick = itemClick
                )
            }
        }
    }
}

/**
 * Must be called inside a Row, because weight(1f) gives every cell an equal share that matches
 * itemWidth in AnimatedBottomNavContent.
 */
@Composable
private fun RowScope.BottomNavItem(
    destination: BottomNavDestination,
    selected: Boolean,
    labelStyle: String,
    onClick: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val interactionSource = remember { MutableInteractionSource() }
    val itemShape = RoundedCornerShape(22.dp)
    // Under "full" every cell shows its label, under "activeOnly" only the selected one does, and
    // under "none" no cell does.
    val showLabel = labelStyle == "full" || (labelStyle == "activeOnly" && selected)
    // A labelled cell at 54dp fills the 54dp inner height of the labelled container; icon-only
    // cells use 48dp.
    val itemHeight by animateDpAsState(
        targetValue = if (showLabel) 54.dp else 48.dp,
        animationSpec = tween(240, easing = FastOutSlowInEasing),
        label = "bottomNavItemHeight"
    )
    val iconScale by animateFloatAsState(
        targetValue = if (selected) 1.08f else 1f,
        animationSpec = spring(
            dampingRatio = 1f,
            stiffness = 400f
        ),
        label = "bottomNavIconScale"
    )
    // Lifts a selected icon by 1dp only when it has no label; labelled cells stay level.
    val contentOffset by animateDpAsState(
        targetValue = if (selected && !showLabel) (-1).dp else 0.dp,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "bottomNavContentOffset"
    )
    // Icon and text share the same target colors but animate as separate states.
    val iconColor by animateColorAsState(
        targetValue = if (selected) colors.onPrimaryContainer else colors.onSurfaceVariant,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "bottomNavIconColor"
    )
    val textColor by animateColorAsState(
        targetValue = if (selected) colors.onPrimaryContainer else colors.onSurfaceVariant,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "bottomNavTextColor"
    )
    // The selected border fades in from transparent, so unselected cells show no outline.
    val borderColor by animateColorAsState(
        targetValue = if (selected) colors.primary.copy(alpha = 0.08f) else Color.Transparent,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "bottomNavBorderColor"
    )
    // indication = null removes the press ripple. The border is drawn on the 22dp clipped outline.
    Box(
        modifier = Modifier
            .weight(1f)
            .height(itemHeight)
            .clip(itemShape)
            .border(1.dp, borderColor, itemShape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.offset(y = contentOffset),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Scaling in graphicsLayer changes only drawing, so the 8% enlargement leaves the 22dp
            // layout size alone and neighboring content does not shift.
            Icon(
                imageVector = destination.icon,
                contentDescription = destination.label,
                modifier = Modifier
                    .size(22.dp)
                    .graphicsLayer {
                        scaleX = iconScale
                        scaleY = iconScale
                    },
                tint = iconColor
            )
            // On entry the height starts expanding at once and the fade begins 50ms later, so the
            // text appears into space that is already opening. On exit the 120ms fade finishes
            // before the 160ms shrink.
            AnimatedVisibility(
                visible = showLabel,
                enter = fadeIn(animationSpec = tween(180, delayMillis = 50, easing = FastOutSlowInEasing)) +
                    expandVertically(animationSpec = tween(220, easing = FastOutSlowInEasing)),
                exit = fadeOut(animationSpec = tween(120, easing = FastOutSlowInEasing)) +
                    shrinkVertically(animationSpec = tween(160, easing = FastOutSlowInEasing))
            ) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The 2dp gap sits inside the animated block, so it collapses together with
                    // the label.
                    Spacer(modifier = Modifier.height(2.dp))
                    // One line with an ellipsis keeps long labels from increasing the cell height.
                    Text(
                        text = destination.label,
                        style = MaterialTheme.typography.labelSmall,
                        color = textColor,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Several aliases map onto three layouts; anything else, including an empty string, becomes "m3".
 */
private fun normalizeNavStyle(style: String): String {
    return when (style) {
        "none", "hidden", "off" -> "none"
        "capsule", "pill", "bar" -> "capsule"
        else -> "m3"
    }
}

/**
 * Only "full" and the three active aliases show labels; every other value hides them.
 */
private fun normalizeLabelStyle(labelStyle: String): String {
    return when (labelStyle) {
        "none" -> "none"
        "full" -> "full"
        "active", "activeOnly", "selected" -> "activeOnly"
        else -> "none"
    }
}

/**
 * The three known names pass through unchanged; any other value becomes "aura".
 */
private fun normalizeEffectStyle(effectStyle: String): String {
    return when (effectStyle) {
        "aura" -> "aura"
        "prism" -> "prism"
        "comet" -> "comet"
        else -> "aura"
    }
}
