package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.BusinessDraft

/**
 * Forwards every draft edit from the identity step to the view model.
 */
internal class IdentityStepDraftUpdate(
    private val viewModel: MainViewModel
) : (BusinessDraft) -> Unit {
    override fun invoke(draft: BusinessDraft) {
        viewModel.updateBusinessDraft(draft)
    }
}
