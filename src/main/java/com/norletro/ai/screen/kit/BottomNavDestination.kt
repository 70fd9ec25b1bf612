package com.norletro.ai.screen.kit

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data class, so entries with equal fields compare equal.
 */
internal data class BottomNavDestination(
    val key: String,
    val icon: ImageVector,
    val label: String,
)
