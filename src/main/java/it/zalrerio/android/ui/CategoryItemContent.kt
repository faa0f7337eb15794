/*
 * Renders the category at an index of the held list as a WarmFilterChip, selected when its slug
 * matches the state's selected category, and selecting it through the view model.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.zalrerio.android.DiscoverState
import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.Category

// Draws the filter chip of one category; the label joins the non-blank icon and name
class CategoryItemContent(
  private val items: List<Category>,
  private val state: DiscoverState,
  private val viewModel: MainViewModel,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, index: Int) {
    val category = this@CategoryItemContent.items[index]
    WarmFilterChip(
      label = listOf(category.icon, category.name).filter(String::isNotBlank).joinToString(" "),
      selected = state.selectedCategory == category.slug,
      onClick = remember(viewModel, category) { SelectCategoryCallback(viewModel, category) }
    )
  }
}
