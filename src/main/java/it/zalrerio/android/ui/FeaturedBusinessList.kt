/*
 * Renders a list of business summaries as cards, or a single placeholder card when the list is
 * empty. Each card reads its saved state from the view model and sends its taps back to it, always
 * keyed by the business slug.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.BusinessSummary

@Composable
internal fun FeaturedBusinessList(
    businesses: List<BusinessSummary>,
    viewModel: MainViewModel,
    category: String
) {
    // With an empty list the placeholder is drawn and the function returns early, so no
    // BusinessCard is emitted.
    if (businesses.isEmpty()) {
        OutlinedCard(
            colors = CardDefaults.outlinedCardColors(containerColor = SurfaceAlt, contentColor = InkPrimary),
            shape = RoundedCornerShape(16.dp)
        ) {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The icon depends only on the category string: exactly "favorites" gets the heart
                // outline, and any other value, including a different casing, gets the star.
                Icon(
                    if (category == "favorites") Icons.Rounded.FavoriteBorder else Icons.Rounded.Star,
                    contentDescription = null
                )
                // A weight of 1f takes all the width left after the icon, which pushes the text to
                // the far end of the row.
                Spacer(Modifier.weight(1f))
                Text("Nessuna scelta editoriale", color = InkSecondary)
            }
        }
        return
    }
    // Saved state is recomputed at each composition from whether the slug is in
    // viewModel.favoriteSlugs. Opening and toggling both pass the slug, so two summaries with the
    // same slug share one favorite state.
    businesses.forEach { business ->
        BusinessCard(business, business.slug in viewModel.favoriteSlugs, onOpen = { viewModel.showBusiness(business.slug) }, onFavorite = { viewModel.toggleFavorite(business.slug) })
    }
}
