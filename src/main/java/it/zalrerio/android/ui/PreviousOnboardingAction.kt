/*
 * Function object that forwards each call to the view model's previousOnboarding method.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class PreviousOnboardingAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.previousOnboarding()
}
