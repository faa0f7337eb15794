package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.BusinessDraft

/**
 * Forwards every chip and field edit from the services step to the view model.
 */
internal class ServicesStepDraftUpdate(
    private val viewModel: MainViewModel
) : (BusinessDraft) -> Unit {
    override fun invoke(draft: BusinessDraft) {
        viewModel.updateBusinessDraft(draft)
    }
}
