/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package it.zalrerio.android.ui

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
