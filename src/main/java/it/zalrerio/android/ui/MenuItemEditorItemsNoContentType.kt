/*
 * Content-type function that returns null for every allergen passed in.
 */
package it.zalrerio.android.ui

internal object MenuItemEditorItemsNoContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
