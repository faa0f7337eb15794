/*
 * Function object that forwards each call to the view model's refreshOwner.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class RefreshOwnerAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refreshOwner()
}
