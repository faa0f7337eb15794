/*
 * Renders the business at an index of the held list as a BusinessCard whose favorite flag and open
 * and favorite actions come from the view model.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.BusinessSummary

// Draws the card of one business in the list
class BusinessItemContent(
  private val items: List<BusinessSummary>,
  private val viewModel: MainViewModel,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, index: Int) {
    val business = this@BusinessItemContent.items[index]
    BusinessCard(
      business = business,
      favorite = viewModel.favoriteSlugs.contains(business.slug),
      onOpen = remember(viewModel, business) { ShowBusinessCallback(viewModel, business) },
      onFavorite = remember(viewModel, business) { ToggleFavoriteCallback(viewModel, business) }
    )
  }
}
