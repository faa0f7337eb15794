/*
 * Function object that forwards each call to the view model's chooseVisitor method.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class OwnerHubChooseVisitorAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.chooseVisitor()
}
