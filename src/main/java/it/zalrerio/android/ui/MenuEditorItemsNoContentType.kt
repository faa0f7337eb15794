/*
 * Content-type function that returns null for every option passed in.
 */
package it.zalrerio.android.ui

internal object MenuEditorItemsNoContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
