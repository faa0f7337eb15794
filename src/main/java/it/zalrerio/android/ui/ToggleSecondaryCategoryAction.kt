/*
 * Builds the click handler that adds or removes one category among the draft's secondary
 * categories and passes the copy to update.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.data.BusinessDraft
import it.zalrerio.android.data.Category

internal class ToggleSecondaryCategoryAction(
    private val draft: BusinessDraft,
    private val category: Category,
    private val update: (BusinessDraft) -> Unit
) : () -> Unit {
    override fun invoke() {
        // For example, with a and b selected, toggling b leaves only a, while toggling c gives a,
        // b and c.
        val isSelected = category.slug in draft.secondaryCategories
        val updatedCategories = if (isSelected) {
            draft.secondaryCategories - category.slug
        } else {
            draft.secondaryCategories + category.slug
        }

        update(
            draft.copy(secondaryCategories = updatedCategories)
        )
    }
}
