/*
 * Adapts MainViewModel.closeOwnerContent into a no-argument function value for use as a callback.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class CloseOwnerContentAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeOwnerContent()
    }
}
