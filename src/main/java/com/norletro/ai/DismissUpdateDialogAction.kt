/*
 * Wraps the update view model's dialog dismissal as a no-argument callback.
 */
package com.norletro.ai

import com.norletro.ai.update.AppUpdateViewModel

class DismissUpdateDialogAction(
    private val viewModel: AppUpdateViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissDialog()
    }
}
