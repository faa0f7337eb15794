/*
 * Renders the category at a list index as a chip, selected when its slug is among the draft's
 * secondary categories.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.zalrerio.android.data.BusinessDraft
import it.zalrerio.android.data.Category

class IdentityStepItem(
    private val items: List<Category>,
    private val draft: BusinessDraft,
    private val update: (BusinessDraft) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val selected = draft.secondaryCategories.contains(category.slug)
        // Remembered by draft, category and update, so recomposition reuses one click object until
        // any of the three changes.
        val onClick =
            remember(draft, category, update) {
                ToggleSecondaryCategoryAction(draft, category, update)
            }
        ChoiceChip(category.name, selected, onClick)
    }
}
