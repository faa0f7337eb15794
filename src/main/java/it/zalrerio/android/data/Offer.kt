/*
 * Immutable offer record; image URL and both prices may be null, and business defaults to null
 * when omitted.
 */
package it.zalrerio.android.data

data class Offer(
    val id: Long,
    val title: String,
    val description: String,
    val imageUrl: String?,
    val promotionalPrice: String?,
    val previousPrice: String?,
    val periodType: String,
    val periodLabel: String,
    val endsAt: String,
    val conditions: String,
    val limitedAvailability: String,
    val webUrl: String,
    val business: OfferBusiness? = null
)
