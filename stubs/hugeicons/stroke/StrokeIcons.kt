// Stands in for the HugeIcons icon library (me.quanebex.hugeicons, stroke set), which no registry
// serves. Only the icons the app uses, each one plain solid shape, a different shape for each.
package me.quanebex.hugeicons.stroke

import androidx.compose.ui.graphics.vector.ImageVector
import me.quanebex.hugeicons.HugeIcons
import me.quanebex.hugeicons.solidIcon

/** A circle. */
val HugeIcons.GlobalSearch: ImageVector by lazy {
    solidIcon("GlobalSearch") {
        moveTo(12f, 2f)
        arcTo(10f, 10f, 0f, true, true, 11.99f, 2f)
        close()
    }
}

/** A triangle pointing up. */
val HugeIcons.Idea01: ImageVector by lazy {
    solidIcon("Idea01") {
        moveTo(12f, 2f)
        lineTo(22f, 21f)
        lineTo(2f, 21f)
        close()
    }
}

/** A square. */
val HugeIcons.ServerStack01: ImageVector by lazy {
    solidIcon("ServerStack01") {
        moveTo(3f, 3f)
        lineTo(21f, 3f)
        lineTo(21f, 21f)
        lineTo(3f, 21f)
        close()
    }
}

/** A diamond. */
val HugeIcons.View: ImageVector by lazy {
    solidIcon("View") {
        moveTo(12f, 2f)
        lineTo(22f, 12f)
        lineTo(12f, 22f)
        lineTo(2f, 12f)
        close()
    }
}

/** A wide bar. */
val HugeIcons.ViewOff: ImageVector by lazy {
    solidIcon("ViewOff") {
        moveTo(2f, 9f)
        lineTo(22f, 9f)
        lineTo(22f, 15f)
        lineTo(2f, 15f)
        close()
    }
}
