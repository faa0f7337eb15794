/*
 * Lazy-list item wrapper that only forwards a category and its click handler to CategoryPill.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import it.zalrerio.android.data.Category

@Composable
private fun LazyItemScope.TodayCategoryItem(
    category: Category,
    onClick: () -> Unit
) {
    CategoryPill(category, onClick)
}
