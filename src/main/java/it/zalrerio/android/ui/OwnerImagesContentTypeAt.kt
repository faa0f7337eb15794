/*
 * Maps a lazy-list index to its item, then applies the content-type function to it.
 */
package it.zalrerio.android.ui

internal class OwnerImagesContentTypeAt(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
