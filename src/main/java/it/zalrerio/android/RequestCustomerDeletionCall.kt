/*
 * Requests deletion through the api's general account deletion method, returning its string reply.
 */
package it.zalrerio.android

class RequestCustomerDeletionCall(
    private val viewModel: MainViewModel,
    private val token: String,
) {
    suspend operator fun invoke(): String {
        return viewModel.api.requestAccountDeletion(token)
    }
}
