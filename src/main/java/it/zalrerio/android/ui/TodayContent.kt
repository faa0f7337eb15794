/*
 * Shows the home's editorial sections as a header followed by one card per section. When there are
 * no sections, it shows an empty state that offers to browse all businesses instead.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Article
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import it.zalrerio.android.MainViewModel

@Composable
internal fun TodayContent(sections: List<TodayContentSection>, viewModel: MainViewModel) {
    // With no sections the "Dalla redazione" header is left out entirely, and the empty state's
    // button calls showAllBusinesses.
    if (sections.isEmpty()) {
        TodayEmptyState(
            text = "Va bene anche una proposta veloce: scegli città o categoria e vedi i posti giusti.",
            icon = Icons.Rounded.Article,
            actionLabel = "Esplora",
            onAction = viewModel::showAllBusinesses
        )
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionHeader(title = "Dalla redazione", subtitle = "Guide e suggerimenti rapidi")
            // Cards appear in list order, stacked with the column's 12 dp spacing.
            sections.forEach { section ->
                TodayContentSectionCard(section)
            }
        }
    }
}
