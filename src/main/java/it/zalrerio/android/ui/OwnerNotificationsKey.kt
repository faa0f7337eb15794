/*
 * Builds a lazy-list key by passing both the index and items[index] to key.
 */
package it.zalrerio.android.ui

class OwnerNotificationsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) {
    operator fun invoke(index: Int): Any = key(index, items[index])
}
