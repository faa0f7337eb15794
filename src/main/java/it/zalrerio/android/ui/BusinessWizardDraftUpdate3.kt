package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.BusinessDraft

/**
 * Forwards every draft edit from this wizard step to the view model.
 */
internal class BusinessWizardDraftUpdate3(
    private val viewModel: MainViewModel
) : (BusinessDraft) -> Unit {
    override fun invoke(draft: BusinessDraft) {
        viewModel.updateBusinessDraft(draft)
    }
}
