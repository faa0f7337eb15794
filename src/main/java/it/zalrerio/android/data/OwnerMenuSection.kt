/*
 * Immutable section of a menu, holding its OwnerMenuItem list in order.
 */
package it.zalrerio.android.data

data class OwnerMenuSection(
    val id: Long,
    val name: String,
    val description: String,
    val items: List<OwnerMenuItem>,
)
