/*
 * Maps a list index to the content type of the category at that index.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.data.Category

class IdentityStepContentTypeItems(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
