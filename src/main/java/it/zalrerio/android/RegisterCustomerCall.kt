/*
 * Registers a customer by passing email, password and confirmation to the view model's api.
 */
package it.zalrerio.android

import it.zalrerio.android.data.OwnerRegistrationResult

class RegisterCustomerCall(
    private val viewModel: MainViewModel,
    private val email: String,
    private val password: String,
    private val confirmation: String,
) {
    suspend operator fun invoke(): OwnerRegistrationResult {
        // The result uses the same registration result type as owner sign-up.
        return viewModel.api.registerCustomer(email, password, confirmation)
    }
}
