package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.BusinessSummary

internal class BusinessItemContent(
    private val items: List<BusinessSummary>,
    private val viewModel: MainViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val business = items[index]
        HomeBusinessCard(
            business = business,
            favorite = business.slug in viewModel.favoriteSlugs,
            onToggleFavorite = remember(viewModel, business) {
                BusinessFavoriteAction(viewModel, business)
            },
            onClick = remember(viewModel, business) {
                BusinessCardAction(viewModel, business)
            },
        )
    }
}
