package com.norletro.ai.screen.kit

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private; data class, so entries with equal fields compare equal.
 */
private data class BottomNavDestination(
    val key: String,
    val icon: ImageVector,
    val label: String,
)
