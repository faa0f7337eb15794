/*
 * Loads customer state for the given token by suspending on the view model's api.
 */
package it.zalrerio.android

import it.zalrerio.android.data.CustomerState

class RefreshCustomerCall(
    private val viewModel: MainViewModel,
    private val token: String,
) {
    suspend operator fun invoke(): CustomerState {
        return viewModel.api.customerState(token)
    }
}
