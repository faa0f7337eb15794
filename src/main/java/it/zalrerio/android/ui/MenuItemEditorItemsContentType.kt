/*
 * Looks up the allergen at an index and returns the given function's content type for it.
 */
package it.zalrerio.android.ui

internal class MenuItemEditorItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(this.items[index])
    }
}
