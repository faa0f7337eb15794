/*
 * Function object forwarding each call to the view model's startBusinessWizard, as
 * StartBusinessWizardAction does.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class CompleteBusinessCardAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.startBusinessWizard()
}
