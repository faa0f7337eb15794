/*
 * Requests a password reset for an email and returns the api's string reply.
 */
package it.zalrerio.android

class RequestPasswordResetCall(
    private val viewModel: MainViewModel,
    private val email: String,
) {
    suspend operator fun invoke(): String {
        return viewModel.api.requestPasswordReset(email)
    }
}
