package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.zalrerio.android.DiscoverState

private class CompactFiltersCityItem(
    private val items: List<Pair<String, String>>,
    private val state: DiscoverState,
    private val onCity: (String) -> Unit,
) {
    // Each item is a (slug, label) pair; the chip is selected when its slug is the current city.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be below items.size, or destructuring throws.
        val (slug, label) = items[index]
        // Clicking reports the slug, not the label; selection follows only state.selectedCity.
        WarmFilterChip(
            label = label,
            selected = state.selectedCity == slug,
            onClick = { onCity(slug) },
        )
    }
}
