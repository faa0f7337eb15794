/*
 * Function object that forwards each call to the view model's toggleBusinessPublished method.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class ToggleBusinessPublishedAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.toggleBusinessPublished()
}
