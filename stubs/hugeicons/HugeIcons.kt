// Stands in for the HugeIcons icon library (me.quanebex.hugeicons), which no registry serves.
// Only the members the app uses; each icon is one plain solid shape.
package me.quanebex.hugeicons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

object HugeIcons

/** A 24x24 icon filled with the one shape [shape] draws. */
internal fun solidIcon(name: String, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .path(fill = SolidColor(Color.Black), pathBuilder = shape)
        .build()
