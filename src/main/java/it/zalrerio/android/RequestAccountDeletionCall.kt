/*
 * Requests deletion of the token's account and returns the api's string reply.
 */
package it.zalrerio.android

class RequestAccountDeletionCall(
    private val viewModel: MainViewModel,
    private val token: String,
) {
    suspend operator fun invoke(): String {
        return viewModel.api.requestAccountDeletion(token)
    }
}
