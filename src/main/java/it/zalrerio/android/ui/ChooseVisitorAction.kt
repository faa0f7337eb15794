package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class ChooseVisitorAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    /**
     * Shares its target, chooseVisitor, with OwnerHubChooseVisitorAction.
     */
    override fun invoke() = viewModel.chooseVisitor()
}
