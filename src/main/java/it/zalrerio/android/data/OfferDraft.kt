/*
 * Editable offer form state; every field has a default, so OfferDraft() builds an empty draft.
 */
package it.zalrerio.android.data

/**
 * Generated equals and hashCode compare imageBytes by array reference, not by content.
 */
data class OfferDraft(
    val id: Long? = null,
    val existingImageUrl: String? = null,
    val imageBytes: ByteArray? = null,
    val imageFileName: String = "",
    val imageMimeType: String = "",
    val title: String = "",
    val description: String = "",
    val promotionalPrice: String = "",
    val previousPrice: String = "",
    val periodType: String = "day",
    val startsAt: String = "",
    val endsAt: String = "",
    val conditions: String = "",
    val limitedAvailability: String = "",
    val published: Boolean = true
)
