/*
 * Function object that forwards each call to the view model's submitBusinessForReview method.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class SubmitBusinessForReviewAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.submitBusinessForReview()
}
