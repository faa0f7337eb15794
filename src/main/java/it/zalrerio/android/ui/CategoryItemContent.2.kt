package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.Category

internal class CategoryItemContent(
    private val items: List<Category>,
    private val viewModel: MainViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Blank parts are dropped before joining, so an empty icon with name "Bar" gives "Bar",
        // not " Bar".
        WarmFilterChip(
            title = listOf(category.icon, category.name)
                .filter(String::isNotBlank)
                .joinToString(" "),
            selected = false,
            onClick = remember(viewModel, category) {
                CategoryChipClick(viewModel, category)
            },
        )
    }
}
