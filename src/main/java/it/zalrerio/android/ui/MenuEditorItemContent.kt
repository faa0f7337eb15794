/*
 * Renders one chip per kind option in a lazy list, selected when the draft's kind equals the
 * pair's first value; tapping reports a draft copy with that kind.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.zalrerio.android.data.MenuDraft

internal class MenuEditorItemContent(private val items: List<Pair<String, String>>, private val draft: MenuDraft, private val onChange: (MenuDraft) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        ChoiceChip(item.second, draft.kind == item.first, { onChange(draft.copy(kind = item.first)) })
    }
}
