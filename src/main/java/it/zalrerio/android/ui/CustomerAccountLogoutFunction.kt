/*
 * Exposes logoutCustomer on the view model as a no-argument callback.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class CustomerAccountLogoutFunction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.logoutCustomer()
    }
}
