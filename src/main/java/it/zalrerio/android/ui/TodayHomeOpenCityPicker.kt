package it.zalrerio.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import it.zalrerio.android.MainViewModel

/**
 * Full-width button that hands the tap straight to openCityPicker.
 */
@Composable
private fun TodayHomeActions(viewModel: MainViewModel) {
    // The label is a fixed string, so it reads the same whatever city is current.
    OutlinedButton(
        onClick = viewModel::openCityPicker,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("Cambia città")
    }
}
