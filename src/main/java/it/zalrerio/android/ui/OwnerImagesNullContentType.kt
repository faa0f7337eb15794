/*
 * Content-type function that returns null for every item, so all rows share one type.
 */
package it.zalrerio.android.ui

internal object OwnerImagesNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
