/*
 * Gives a view a background that blurs whatever lies behind its window, on Android 12 and later
 * when cross-window blur is enabled. It reaches the platform blur drawable through reflection on
 * the view's root. attach checks these conditions and the view's attachment, then apply layers the
 * blur under a rounded color overlay built by fallbackDrawable.
 */
package com.norletro.ai.screen.kit

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.View
import android.view.WindowManager

object WindowBlurBackground {
    private const val VIEW_ROOT_IMPL = "android.view.ViewRootImpl"
    private const val BACKGROUND_BLUR_DRAWABLE =
        "com.android.internal.graphics.drawable.BackgroundBlurDrawable"

    /**
     * Returns false when blur cannot be used. True means the background was set or a retry was
     * posted, and a detached view gets true before its retried attempt runs.
     */
    fun attach(
        view: View,
        blurRadius: Int,
        cornerDp: Float,
        overlayColor: Int,
        cornerPx: Float
    ): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false

        val windowManager = view.context.applicationContext.getSystemService(WindowManager::class.java)
            ?: return false
        if (!windowManager.isCrossWindowBlurEnabled) return false

        if (!view.isAttachedToWindow) {
            // A detached view has no ViewRootImpl in its parent chain yet, so the attempt is
            // deferred and rerun through attach.
            view.post {
                attach(view, blurRadius, cornerDp, overlayColor, cornerPx)
            }
            return true
        }

        return apply(view, blurRadius, cornerDp, overlayColor, cornerPx)
    }

    fun fallbackDrawable(color: Int, cornerPx: Float): Drawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = cornerPx
        }
    }

    private fun apply(
        view: View,
        blurRadius: Int,
        cornerDp: Float,
        overlayColor: Int,
        cornerPx: Float
    ): Boolean {
        // A missing class or method, or any other thrown error, ends as false instead of an
        // exception, and the early returns inside also give false.
        return runCatching {
            val viewRootImpl = findViewRootImpl(view) ?: return false
            val createBackgroundBlurDrawable =
                Class.forName(VIEW_ROOT_IMPL).getMethod("createBackgroundBlurDrawable")
            val blurDrawable = createBackgroundBlurDrawable.invoke(viewRootImpl)
                as? Drawable
                ?: return false

            val blurDrawableClass = Class.forName(BACKGROUND_BLUR_DRAWABLE)
            blurDrawableClass.getMethod("setBlurRadius", Int::class.javaPrimitiveType)
                .invoke(blurDrawable, blurRadius)
            // The blur corners are cornerDp scaled by display density, so 16 dp at density 2.75
            // gives 44 px, while the overlay uses cornerPx unchanged.
            blurDrawableClass.getMethod(
                "setCornerRadius",
                Float::class.javaPrimitiveType,
                Float::class.javaPrimitiveType,
                Float::class.javaPrimitiveType,
                Float::class.javaPrimitiveType
            ).invoke(
                blurDrawable,
                cornerDp * view.resources.displayMetrics.density,
                cornerDp * view.resources.displayMetrics.density,
                cornerDp * view.resources.displayMetrics.density,
                cornerDp * view.resources.displayMetrics.density
            )
            blurDrawableClass.getMethod("setColor", Int::class.javaPrimitiveType)
                .invoke(blurDrawable, android.graphics.Color.TRANSPARENT)

            // The blur is the bottom layer, so the overlay color is drawn over the blurred
            // backdrop.
            view.background = LayerDrawable(
                arrayOf(
                    blurDrawable,
                    fallbackDrawable(overlayColor, cornerPx),
                    ColorDrawable(android.graphics.Color.TRANSPARENT)
                )
            )
            view.invalidate()
            true
        }.getOrDefault(false)
    }

    /**
     * Walks up the parents and matches by class name, returning null when no ancestor matches.
     */
    private fun findViewRootImpl(view: View): Any? {
        var parent = view.parent
        while (parent != null) {
            if (parent.javaClass.name == VIEW_ROOT_IMPL) return parent
            parent = parent.parent
        }
        return null
    }

}
