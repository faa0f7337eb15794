/*
 * Maps a list index to the key of the category at that index.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.data.Category

class IdentityStepKeyItems(
    private val key: (Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
