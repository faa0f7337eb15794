/*
 * Renders one category of a lazy list as a choice chip. The chip is marked selected when the
 * draft's category equals the item's slug. A click runs a SelectCategoryAction that sends the
 * edited draft back through update.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.zalrerio.android.data.BusinessDraft
import it.zalrerio.android.data.Category

internal class IdentityCategoryItemContent(
    private val items: List<Category>,
    private val draft: BusinessDraft,
    private val update: (BusinessDraft) -> Unit
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val category = items[index]
        // Icon and name, skipping blank parts.
        val label = listOf(category.icon, category.name)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        val isSelected = draft.category == category.slug
        // The action is rebuilt whenever update, the draft or the category changes, so a click
        // always copies the current draft.
        val selectCategory = remember(update, draft, category) {
            SelectCategoryAction(
                update = update,
                draft = draft,
                category = category
            )
        }
        ChoiceChip(
            label = label,
            selected = isSelected,
            onClick = selectCategory
        )
    }
}
