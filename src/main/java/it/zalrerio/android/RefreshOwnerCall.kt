/*
 * Loads the owner dashboard for the given token by suspending on the view model's api.
 */
package it.zalrerio.android

import it.zalrerio.android.data.OwnerDashboard

class RefreshOwnerCall(
    private val viewModel: MainViewModel,
    private val token: String,
) {
    suspend operator fun invoke(): OwnerDashboard {
        return viewModel.api.ownerDashboard(token)
    }
}
