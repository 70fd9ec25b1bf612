/*
 * Wraps a Compose ImageVector in a data class, so icon values compare by their vector.
 */
package com.norletro.ai.more

import androidx.compose.ui.graphics.vector.ImageVector

data class MoreSettingsIcon(val imageVector: ImageVector)
