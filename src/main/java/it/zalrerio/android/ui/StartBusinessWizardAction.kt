package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class StartBusinessWizardAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    /**
     * Shares its target, startBusinessWizard, with CompleteBusinessCardAction.
     */
    override fun invoke() = viewModel.startBusinessWizard()
}
