/*
 * Hero card at the top of the home screen. It shows a title, a line with the city and the last
 * update taken from the snapshot's localized context, and a refresh button that calls
 * viewModel.refresh.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import it.zalrerio.android.MainViewModel

@Composable
internal fun TodayHomeHero(
    snapshot: HomeSnapshot,
    viewModel: MainViewModel
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = GoldSoft),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        shape = RoundedCornerShape(20.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(14.dp)
        ) {
            // A weight of 1f lets the text column take the remaining width, so the refresh button
            // keeps its own size at the end of the row.
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                modifier = Modifier.weight(1f)
            ) {
                Text("Cosa fare oggi", fontWeight = FontWeight.Bold, color = InkPrimary)
                val context = snapshot.localizedContext
                // A null context, a null updatedAt or a blank string all fall back to "aggiornato
                // di recente", and only a non-blank timestamp reaches updateLabel. The orEmpty
                // call only satisfies the type, since this branch already excludes null.
                val updatedAt = if (context?.updatedAt.isNullOrBlank()) {
                    "aggiornato di recente"
                } else {
                    updateLabel(context?.updatedAt.orEmpty())
                }
                // The city falls back to the literal "Buscoto" when the context or its city is
                // null. For example, with a null context the line reads "Buscoto · aggiornato di
                // recente".
                Text(
                    "${context?.city?.name ?: "Buscoto"} · $updatedAt",
                    color = InkSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The button only triggers viewModel.refresh, and the Icon's contentDescription gives
            // it its accessible label.
            TextButton(onClick = viewModel::refresh) {
                Icon(Icons.Rounded.Refresh, contentDescription = "Aggiorna", tint = InkPrimary)
            }
        }
    }
}
