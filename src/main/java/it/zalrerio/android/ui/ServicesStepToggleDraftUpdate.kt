package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.BusinessDraft

/**
 * Forwards every switch of the services step to the view model.
 */
internal class ServicesStepToggleDraftUpdate(
    private val viewModel: MainViewModel
) : (BusinessDraft) -> Unit {
    override fun invoke(draft: BusinessDraft) {
        viewModel.updateBusinessDraft(draft)
    }
}
