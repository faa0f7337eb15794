/*
 * Home section for picking a category: a header, a horizontally scrolling row of category pills
 * and a full-width button to browse every business. Every tap is handed to the view model, and no
 * state is kept here.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.Category

@Composable
internal fun TodayCategories(viewModel: MainViewModel, categories: List<Category>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader(title = "Dove vuoi andare?", subtitle = "Scegli per categoria")
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 4.dp)
        ) {
            // Each pill passes its own slug to exploreCategory. With an empty categories list the
            // row has no items, but the header and the button are still shown.
            items(categories) { category ->
                CategoryPill(
                    category = category,
                    onClick = { viewModel.exploreCategory(category.slug) }
                )
            }
        }
        // The method reference makes the button call showAllBusinesses with no arguments, the same
        // action used by the empty states elsewhere on the home.
        OutlinedButton(
            onClick = viewModel::showAllBusinesses,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp)
        ) {
            Icon(Icons.Rounded.Search, contentDescription = null)
            // Adds an 8 dp gap between the search icon and the label inside the button's row.
            Spacer(Modifier.width(8.dp))
            Text("Esplora esercizi")
        }
    }
}
