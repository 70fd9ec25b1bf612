package com.norletro.ai.screen.pages

import androidx.compose.runtime.DisposableEffectResult

/**
 * A (Nothing?) parameter can only ever be given null.
 */
class CompactChatLayoutOnDispose(private val onSetCloseDrawerCallback: (Nothing?) -> Unit) :
    DisposableEffectResult {
    /**
     * Clears the close-drawer callback when the effect leaves the composition.
     */
    override fun dispose() {
        onSetCloseDrawerCallback(null)
    }

}
