/*
 * Plays a single default-amplitude pulse of 18 ms for taps or 40 ms for long presses. Both go
 * through one private helper that first finds the device's vibrator.
 */
package com.norletro.ai.tool

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Short haptic ticks for taps (short) and long presses (medium). A device without a vibrator gets
 * nothing.
 */
object VibrationUtil {
    fun vibrateShort(context: Context) = vibrate(context, 18L)

    fun vibrateMedium(context: Context) = vibrate(context, 40L)

    private fun vibrate(context: Context, millis: Long) {
        // From API 31 the vibrator comes from VibratorManager; older releases use the deprecated
        // service lookup.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        // No service or no vibrator hardware means a silent return.
        if (vibrator == null || !vibrator.hasVibrator()) return
        vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
