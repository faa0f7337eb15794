/*
 * Immutable menu item record: price held as text, nullable image URL, allergen lists and boolean
 * diet and availability flags.
 */
package it.zalrerio.android.data

data class OwnerMenuItem(
    val id: Long,
    val name: String,
    val description: String,
    val price: String,
    val priceFrom: Boolean,
    val imageUrl: String?,
    val allergens: List<String>,
    val allergenLabels: List<String>,
    val vegetarian: Boolean,
    val vegan: Boolean,
    val glutenFree: Boolean,
    val spicy: Boolean,
    val available: Boolean,
)
