/*
 * Renders one city of a lazy list as a chip labelled with its name. The chip is selected when the
 * draft's city equals the city's slug.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.zalrerio.android.data.BusinessDraft
import it.zalrerio.android.data.City

internal class IdentityCityItemContent(
    private val items: List<City>,
    private val draft: BusinessDraft,
    private val update: (BusinessDraft) -> Unit
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val city = items[index]
        val isSelected = draft.city == city.slug
        // Remembered per update, city and draft, so the click copies the latest draft rather than
        // a stale one.
        val selectCity = remember(update, city, draft) {
            SelectCityAction(
                update = update,
                city = city,
                draft = draft
            )
        }
        ChoiceChip(
            label = city.name,
            selected = isSelected,
            onClick = selectCity
        )
    }
}
