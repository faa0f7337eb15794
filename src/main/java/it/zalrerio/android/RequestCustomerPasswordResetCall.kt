/*
 * Requests a password reset for an email through the api's general reset method, returning its
 * string.
 */
package it.zalrerio.android

class RequestCustomerPasswordResetCall(
    private val viewModel: MainViewModel,
    private val email: String,
) {
    suspend operator fun invoke(): String {
        return viewModel.api.requestPasswordReset(email)
    }
}
