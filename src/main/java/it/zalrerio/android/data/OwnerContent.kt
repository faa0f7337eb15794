package it.zalrerio.android.data

/**
 * Every list is non-null, so missing content arrives as an empty list.
 */
data class OwnerContent(
    val openingHours: List<OwnerOpeningHour>,
    val specialHours: List<OwnerSpecialHour>,
    val images: List<OwnerImage>,
    val offers: List<OwnerOffer>,
    val menus: List<OwnerMenu>,
)
