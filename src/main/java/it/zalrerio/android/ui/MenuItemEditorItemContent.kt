/*
 * Renders one chip per allergen in a lazy list, selected when the draft already lists that
 * allergen; tapping reports a new draft with that allergen toggled.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.zalrerio.android.data.MenuItemDraft

internal class MenuItemEditorItemContent(private val items: List<String>, private val draft: MenuItemDraft, private val onChange: (MenuItemDraft) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val allergen = items[index]
        // Underscores become spaces only in the label, so "a_b" shows as "a b" while the stored
        // value keeps the underscore.
        ChoiceChip(allergen.replace('_', ' '), allergen in draft.allergens, {
            // Toggle the allergen: remove it if present, otherwise add it
            val allergens = draft.allergens.toMutableList()
            // A false result from remove means the allergen was absent, so it is appended; with
            // duplicates only the first copy goes.
            if (!allergens.remove(allergen)) allergens += allergen
            onChange(draft.copy(allergens = allergens))
        })
    }
}
