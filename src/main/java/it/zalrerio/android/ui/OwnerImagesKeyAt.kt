/*
 * Maps a lazy-list index to its item and derives that row's key from it.
 */
package it.zalrerio.android.ui

internal class OwnerImagesKeyAt(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
