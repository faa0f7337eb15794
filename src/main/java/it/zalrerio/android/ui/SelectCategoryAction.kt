/*
 * Builds the click handler that makes a category the draft's main category. It hands the resulting
 * copy to update and leaves the captured draft unchanged.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.data.BusinessDraft
import it.zalrerio.android.data.Category

internal class SelectCategoryAction(
    private val update: (BusinessDraft) -> Unit,
    private val draft: BusinessDraft,
    private val category: Category
) : () -> Unit {
    override fun invoke() {
        // The main category cannot also be a secondary one.
        update(draft.copy(
            category = category.slug,
            secondaryCategories = draft.secondaryCategories - category.slug
        ))
    }
}
