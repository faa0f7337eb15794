/*
 * Routes a hub action click to a view model call by matching the action's title against fixed
 * texts and a plan title.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class HubActionClickAction(
    private val action: HubAction,
    private val viewModel: MainViewModel,
    private val planActionTitle: String,
) : () -> Unit {
    override fun invoke() {
        when (action.title) {
            "Scheda attività" -> viewModel.startBusinessWizard()
            "Foto" -> viewModel.openOwnerImages()
            "Orari" -> viewModel.openOwnerHours()
            "Menù" -> viewModel.openOwnerMenus()
            "Offerte" -> viewModel.openOwnerOffers()
            // Checked after the fixed titles, so a matching plan title loses to them; unmatched
            // titles do nothing.
            planActionTitle -> viewModel.showOwnerSubscription()
        }
    }
}
