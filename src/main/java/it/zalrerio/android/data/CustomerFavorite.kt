/*
 * Pairs a business summary with whether the customer gets its notifications.
 */
package it.zalrerio.android.data

data class CustomerFavorite(
    val business: BusinessSummary,
    val notificationsEnabled: Boolean,
)
