package it.zalrerio.android.data

/**
 * Every list is non-null; content the owner has none of is an empty list, and only
 * special_hours may be missing from the reply.
 */
data class OwnerContent(
    val openingHours: List<OwnerOpeningHour>,
    val specialHours: List<OwnerSpecialHour>,
    val images: List<OwnerImage>,
    val offers: List<OwnerOffer>,
    val menus: List<OwnerMenu>,
)
