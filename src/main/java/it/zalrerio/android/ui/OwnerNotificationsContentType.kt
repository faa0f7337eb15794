/*
 * Gives every row a null content type, and an index outside items throws.
 */
package it.zalrerio.android.ui

class OwnerNotificationsContentType(
    private val items: List<Any?>,
) {
    operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
