/*
 * Turns an item's key function into one that takes a list index.
 */
package it.zalrerio.android.ui

internal class IdentityCategoryItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
