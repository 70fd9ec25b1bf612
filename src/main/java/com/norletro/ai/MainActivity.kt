package com.norletro.ai

import android.content.Context
import android.widget.Toast

/**
 * Shows a short toast; Toast needs a thread with a Looper.
 */
private fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
