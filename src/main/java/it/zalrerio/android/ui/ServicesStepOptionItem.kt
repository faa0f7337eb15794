/*
 * Renders one price-range option from value/label pairs, marking it selected when the draft's
 * price range matches and sending a copied draft with that range to the callback on click.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.zalrerio.android.data.BusinessDraft

class ServicesStepOptionItem(
    private val items: List<Pair<String, String>>,
    private val draft: BusinessDraft,
    private val update: (BusinessDraft) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items.
        val option = items[index]
        val (priceRange, label) = option
        ChoiceChip(
            label = label,
            selected = draft.priceRange == priceRange,
            onClick = remember(update, draft, option) {
                { update(draft.copy(priceRange = priceRange)) }
            },
        )
    }
}
