/*
 * Builds the click handler that applies a chosen city to the draft through update.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.data.BusinessDraft
import it.zalrerio.android.data.City

internal class SelectCityAction(
    private val update: (BusinessDraft) -> Unit,
    private val city: City,
    private val draft: BusinessDraft
) : () -> Unit {
    override fun invoke() {
        // Province and postal code are copied as well, so they stay consistent with the chosen
        // city.
        update(draft.copy(
            city = city.slug,
            province = city.province,
            postalCode = city.postalCode
        ))
    }
}
