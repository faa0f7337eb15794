/*
 * Saves the owner's draft business with the token, reading the draft from the view model on each
 * invoke rather than at construction.
 */
package it.zalrerio.android

import it.zalrerio.android.data.OwnerBusiness

class SaveBusinessCall(
    private val viewModel: MainViewModel,
    private val token: String,
) {
    suspend operator fun invoke(): OwnerBusiness {
        return viewModel.api.saveOwnerBusiness(token, viewModel.owner.draft)
    }
}
