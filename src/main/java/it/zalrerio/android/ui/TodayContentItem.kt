/*
 * Lazy-list item wrapper that draws one content section with TodayContentSectionCard.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.TodayContentItem(section: TodayContentSection) {
    TodayContentSectionCard(section)
}
