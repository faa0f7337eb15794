/*
 * Describes one dish: its text, a price string with a priceFrom flag, an optional image URL,
 * allergen labels and four dietary flags.
 */
package it.zalrerio.android.data

data class MenuItem(
    val id: Long,
    val name: String,
    val description: String,
    val price: String,
    val priceFrom: Boolean,
    val imageUrl: String?,
    val allergenLabels: List<String>,
    val vegetarian: Boolean,
    val vegan: Boolean,
    val glutenFree: Boolean,
    val spicy: Boolean,
)
