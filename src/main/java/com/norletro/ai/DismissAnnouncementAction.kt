/*
 * Wraps the announcement view model's dismiss call as a no-argument callback.
 */
package com.norletro.ai

import com.norletro.ai.announcement.AnnouncementViewModel

class DismissAnnouncementAction(
    private val viewModel: AnnouncementViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismiss()
    }
}
