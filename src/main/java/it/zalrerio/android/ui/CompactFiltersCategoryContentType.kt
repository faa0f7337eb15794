/*
 * Maps a list index to its item's content type using contentType.
 */
package it.zalrerio.android.ui

private class CompactFiltersCategoryContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
