/*
 * Groups a BusinessSummary with contact strings, external links and lists of gallery images,
 * opening periods, menus and offers into one data class value, compared and copied field by field.
 */
package it.zalrerio.android.data

data class BusinessDetail(
    val summary: BusinessSummary,
    val description: String,
    val phone: String,
    val whatsapp: String,
    val publicEmail: String,
    val website: String,
    val instagram: String,
    val facebook: String,
    val justEatUrl: String,
    val deliverooUrl: String,
    val gallery: List<BusinessImage>,
    val openingHours: List<OpeningPeriod>,
    val menus: List<Menu>,
    val offers: List<Offer>,
)
