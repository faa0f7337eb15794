/*
 * A card holding a single-line search field and a search button. Every keystroke goes to
 * updateQuery, and the button calls submitSearch, so the view model owns both the query and the
 * search.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.zalrerio.android.MainViewModel

/**
 * Search bar whose text lives in the view model. The field shows viewModel.discover.query, so typed
 * text appears only as far as updateQuery changes that value.
 */
@Composable
internal fun TodaySearchStrip(viewModel: MainViewModel) {
    Card {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(12.dp)
        ) {
            // A weight of 1f gives the field all the width the search button does not use.
            OutlinedTextField(
                value = viewModel.discover.query,
                onValueChange = viewModel::updateQuery,
                singleLine = true,
                label = { Text("Cerca una città o un'attività") },
                modifier = Modifier.weight(1f)
            )
            // Searching starts only from this button, because the field sets no keyboard actions.
            // Pressing enter on the keyboard therefore does not call submitSearch.
            TextButton(onClick = viewModel::submitSearch) {
                Icon(Icons.Rounded.Search, contentDescription = null)
            }
        }
    }
}
