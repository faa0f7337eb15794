/*
 * Renders one lazy-list row as a ChoiceChip labelled with the pair's second value. The chip is
 * selected while the pair's first value equals the shared kind state, and clicking it sets that
 * state.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OwnerImagesItem(
    private val items: List<Pair<String, String>>,
    private val kind: MutableState<String>
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, index: Int) {
        val item = items[index]
        ChoiceChip(item.second, kind.value == item.first, OwnerImageOptionClick(item, kind))
    }
}
