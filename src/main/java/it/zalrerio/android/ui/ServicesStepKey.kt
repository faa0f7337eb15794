/*
 * Builds a list key from items[index] alone, so the index is not used.
 */
package it.zalrerio.android.ui

class ServicesStepKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) {
    operator fun invoke(index: Int): Any = key(items[index])
}
