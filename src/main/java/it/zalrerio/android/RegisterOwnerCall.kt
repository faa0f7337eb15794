package it.zalrerio.android

import it.zalrerio.android.data.OwnerRegistrationResult

class RegisterOwnerCall(
    private val viewModel: MainViewModel,
    private val email: String,
    private val password: String,
    private val passwordConfirmation: String,
) {
    /**
     * Arguments go in email, password, confirmation order; nothing here checks that the two
     * passwords match.
     */
    suspend operator fun invoke(): OwnerRegistrationResult {
        return viewModel.api.registerOwner(email, password, passwordConfirmation)
    }
}
