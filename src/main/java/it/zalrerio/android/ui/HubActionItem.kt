package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.zalrerio.android.MainViewModel

/**
 * Every hub action card gets its click callback from HubActionClickAction. The item to show is chosen
 * by its index in items.
 */
class HubActionItem(
    private val items: List<HubAction>,
    private val viewModel: MainViewModel,
    private val planActionTitle: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val action = items[index]
        HubActionCard(
            action = action,
            onClick = remember(action, viewModel, planActionTitle) {
                HubActionClickAction(
                    action = action,
                    viewModel = viewModel,
                    planActionTitle = planActionTitle,
                )
            },
        )
    }
}
