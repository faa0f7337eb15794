/*
 * Holds the editable fields of a business listing as one immutable value, with defaults so a new
 * draft can be built with no arguments.
 */
package it.zalrerio.android.data

/**
 * Each text field except priceRange defaults to an empty string and is non-nullable, so readers
 * need no null checks; priceRange starts at "€€", secondaryCategories is empty, and each boolean
 * flag starts false.
 */
data class BusinessDraft(
    val name: String = "",
    val city: String = "",
    val category: String = "",
    val secondaryCategories: List<String> = emptyList(),
    val shortDescription: String = "",
    val description: String = "",
    val address: String = "",
    val postalCode: String = "",
    val province: String = "",
    val phone: String = "",
    val whatsapp: String = "",
    val publicEmail: String = "",
    val website: String = "",
    val instagram: String = "",
    val facebook: String = "",
    val justEatUrl: String = "",
    val deliverooUrl: String = "",
    val priceRange: String = "€€",
    val accessibility: Boolean = false,
    val indoorSeating: Boolean = false,
    val outdoorSeating: Boolean = false,
    val takeaway: Boolean = false,
    val externalDelivery: Boolean = false,
    val wifi: Boolean = false,
    val petsAllowed: Boolean = false,
    val breakfast: Boolean = false,
    val lunch: Boolean = false,
    val aperitif: Boolean = false,
    val dinner: Boolean = false,
)
