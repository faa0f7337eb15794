/*
 * Section listing today's active offers as a horizontal row of cards. When there are none, it
 * shows an empty state whose button browses all businesses.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocalOffer
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.Offer

@Composable
internal fun TodayOffers(viewModel: MainViewModel, offers: List<Offer>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader(title = "Offerte di oggi", subtitle = "Attive ora")
        // The "Offerte di oggi" header is shown in both branches; only the body below it changes.
        if (offers.isEmpty()) {
            TodayEmptyState(
                text = "Al momento nessuna offerta attiva qui. Controlla presto.",
                icon = Icons.Rounded.LocalOffer,
                actionLabel = "Cerca esercizi",
                onAction = viewModel::showAllBusinesses
            )
        } else {
            LazyRow {
                // A tap opens the offer's business only when both offer.business and its slug are
                // non-null. Otherwise the tap does nothing.
                items(offers) { offer ->
                    HomeOfferCard(
                        offer = offer,
                        onClick = { offer.business?.slug?.let(viewModel::showBusiness) }
                    )
                }
            }
        }
    }
}
