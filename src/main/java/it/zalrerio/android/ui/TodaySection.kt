/*
 * Draws an "Oggi" header and today's offers from the snapshot as a horizontal row of offer cards,
 * or a short message when there are none. Unlike the hero, it passes a null or blank updatedAt to
 * updateLabel as an empty string.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable

import it.zalrerio.android.MainViewModel

@Composable
private fun TodaySection(viewModel: MainViewModel, snapshot: HomeSnapshot) {
    // The subtitle is empty when the list is empty.
    SectionHeader(
        title = "Oggi",
        subtitle = if (snapshot.todayOffers.isEmpty()) "" else "Aggiornato ${updateLabel(snapshot.localizedContext?.updatedAt.orEmpty())}"
    )
    if (snapshot.todayOffers.isEmpty()) {
        EmptyBlock("Per ora non ci sono offerte attive.")
    } else {
        LazyRow {
            // A tap opens the business only when both offer.business and its slug are present.
            items(snapshot.todayOffers) { offer ->
                HomeOfferCard(offer, onClick = { offer.business?.slug?.let(viewModel::showBusiness) })
            }
        }
    }
}
