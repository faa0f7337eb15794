/*
 * Renders one chip per period option in a lazy list, selected when the draft's period type equals
 * the pair's first value; tapping reports applyOfferPeriod's result for that value.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.zalrerio.android.data.OfferDraft

internal class OfferEditorItemContent(private val items: List<Pair<String, String>>, private val draft: OfferDraft, private val onChange: (OfferDraft) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (value, label) = items[index]
        ChoiceChip(label, draft.periodType == value, { onChange(applyOfferPeriod(draft, value)) })
    }
}
