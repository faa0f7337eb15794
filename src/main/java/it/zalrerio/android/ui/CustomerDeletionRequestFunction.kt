/*
 * Exposes requestCustomerDeletion on the view model as a no-argument callback object.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class CustomerDeletionRequestFunction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.requestCustomerDeletion()
    }
}
