package it.zalrerio.android.ui

import it.zalrerio.android.data.BusinessDraft

class ServicesStepOptionSelection(
    private val update: (BusinessDraft) -> Unit,
    private val draft: BusinessDraft,
    private val option: Pair<String, String>,
) {
    operator fun invoke() {
        // Sets priceRange to option.first and copies every other draft field unchanged.
        update(draft.copy(priceRange = option.first))
    }
}
