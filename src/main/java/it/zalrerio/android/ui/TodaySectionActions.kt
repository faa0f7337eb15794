/*
 * A full-width outlined button that calls showAllBusinesses on the view model.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import it.zalrerio.android.MainViewModel

@Composable
internal fun TodaySectionActions(viewModel: MainViewModel) {
    OutlinedButton(
        onClick = viewModel::showAllBusinesses,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("Cerca tra gli esercizi")
    }
}
