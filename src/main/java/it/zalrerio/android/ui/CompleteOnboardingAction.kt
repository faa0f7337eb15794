/*
 * Function object that forwards each call to the view model's completeOnboarding method.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class CompleteOnboardingAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.completeOnboarding()
}
