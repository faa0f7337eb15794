/*
 * Loads owner content for the given token, suspending until the view model's api returns it.
 */
package it.zalrerio.android

import it.zalrerio.android.data.OwnerContent

class RefreshOwnerContentCall(
    private val viewModel: MainViewModel,
    private val token: String,
) {
    suspend operator fun invoke(): OwnerContent {
        return viewModel.api.ownerContent(token)
    }
}
