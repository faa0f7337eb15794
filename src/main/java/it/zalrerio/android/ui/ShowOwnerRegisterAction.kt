/*
 * Callable wrapper that calls the view model's showOwnerRegister on each invocation.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

class ShowOwnerRegisterAction(
    private val viewModel: MainViewModel,
) {
    operator fun invoke() {
        viewModel.showOwnerRegister()
    }
}
