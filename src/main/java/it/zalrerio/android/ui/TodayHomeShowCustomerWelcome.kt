package it.zalrerio.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import it.zalrerio.android.MainViewModel

/**
 * Full-width button that opens the profile screen through showCustomerWelcome.
 */
@Composable
private fun TodayHomeActions(viewModel: MainViewModel) {
    // The tap passes no arguments, so the view model decides what to show.
    OutlinedButton(
        onClick = viewModel::showCustomerWelcome,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("Profilo")
    }
}
