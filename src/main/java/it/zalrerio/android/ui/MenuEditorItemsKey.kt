/*
 * Returns the key the given function computes for the option at an index.
 */
package it.zalrerio.android.ui

internal class MenuEditorItemsKey(private val key: (Any?) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
