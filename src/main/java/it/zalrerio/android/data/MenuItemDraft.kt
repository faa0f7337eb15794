/*
 * Holds a menu item's editable fields, with price kept as raw text; every field except sectionId
 * has a default, so a blank draft needs only its section.
 */
package it.zalrerio.android.data

data class MenuItemDraft(
    val id: Long? = null,
    val sectionId: Long,
    val name: String = "",
    val description: String = "",
    val price: String = "",
    val priceFrom: Boolean = false,
    val allergens: List<String> = emptyList(),
    val vegetarian: Boolean = false,
    val vegan: Boolean = false,
    val glutenFree: Boolean = false,
    val spicy: Boolean = false,
    val available: Boolean = true,
)
