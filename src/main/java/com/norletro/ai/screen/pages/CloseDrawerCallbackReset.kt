/*
 * Returned from a DisposableEffect, it keeps only the setter it was built with and calls that
 * setter with null on disposal.
 */
package com.norletro.ai.screen.pages

import androidx.compose.runtime.DisposableEffectResult

class CloseDrawerCallbackReset(private val onSetCloseDrawerCallback: ((() -> Unit)?) -> Unit) :
    DisposableEffectResult {
    /**
     * Clears the close-drawer callback when the effect leaves the composition.
     */
    override fun dispose() {
        onSetCloseDrawerCallback(null)
    }

}
