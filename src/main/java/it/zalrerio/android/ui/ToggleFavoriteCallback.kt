/*
 * Binds a MainViewModel and one BusinessSummary into a no-argument function that toggles that
 * business's favorite by its slug.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.BusinessSummary

internal class ToggleFavoriteCallback(
  private val viewModel: MainViewModel,
  private val business: BusinessSummary,
) : () -> Unit {
  override fun invoke() {
    viewModel.toggleFavorite(business.slug)
  }
}
