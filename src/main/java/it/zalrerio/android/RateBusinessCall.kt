/*
 * Sends one rating for a business, passing slug, score and token to the view model's api
 * unchanged.
 */
package it.zalrerio.android

import it.zalrerio.android.data.RatingResult

class RateBusinessCall(
    private val viewModel: MainViewModel,
    private val slug: String,
    private val score: Int,
    private val token: String,
) {
    suspend operator fun invoke(): RatingResult {
        return viewModel.api.rateBusiness(slug, score, token)
    }
}
