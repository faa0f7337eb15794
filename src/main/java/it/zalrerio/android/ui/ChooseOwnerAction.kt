/*
 * Function object that forwards each call to the view model's chooseOwner.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class ChooseOwnerAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.chooseOwner()
}
