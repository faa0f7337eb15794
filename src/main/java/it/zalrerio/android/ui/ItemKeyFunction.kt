/*
 * Looks up a non-null key for the list item at an index.
 */
package it.zalrerio.android.ui

internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
