package it.zalrerio.android.data

/**
 * Promozione gestita dal profilo.
 */
data class OwnerOffer(
    val id: Long,
    val title: String,
    val description: String,
    val imageUrl: String?,
    val promotionalPrice: String?,
    val previousPrice: String?,
    val periodType: String,
    val periodLabel: String,
    val startsAt: String,
    val endsAt: String,
    val conditions: String,
    val limitedAvailability: String,
    val published: Boolean,
    val moderated: Boolean,
    val active: Boolean,
)
