/*
 * Binds a MainViewModel and one Category into a no-argument function that selects that category by
 * its slug.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.Category

internal class SelectCategoryCallback(
  private val viewModel: MainViewModel,
  private val category: Category,
) : () -> Unit {
  override fun invoke() {
    viewModel.selectCategory(category.slug)
  }
}
