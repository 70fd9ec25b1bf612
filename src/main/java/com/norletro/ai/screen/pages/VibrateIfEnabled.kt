/*
 * Forwards to VibrationUtil's short tick only when the vibration setting passed in is on;
 * otherwise it does nothing.
 */
package com.norletro.ai.screen.pages

import android.content.Context
import com.norletro.ai.tool.VibrationUtil

/** A short tick when the vibration setting is on. */
internal fun vibrateIfEnabled(context: Context, enabled: Boolean) {
    if (enabled) VibrationUtil.vibrateShort(context)
}
