/*
 * Shows a "Da esplorare" title and a horizontally scrolling row of suggestion chips, one per
 * discovery category in the home snapshot. Each chip opens its category through the view model.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import it.zalrerio.android.MainViewModel

@Composable
private fun TodayHomeCategoryShortcuts(viewModel: MainViewModel, snapshot: HomeSnapshot) {
    // The title and the row are emitted without a container, so how they stack depends on the
    // caller's layout.
    Text("Da esplorare", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Chips are labelled with the category name, but the tap passes the slug to
        // exploreCategory.
        items(snapshot.discoveryCategories) { category ->
            SuggestionChip(
                onClick = { viewModel.exploreCategory(category.slug) },
                label = { Text(category.name) }
            )
        }
    }
}
