/*
 * Carries one notification's text, action and business fields, plus an offerId and a publishedAt
 * string; no field has a default.
 */
package it.zalrerio.android.data

data class NotificationUpdate(
    val id: Long,
    val kind: String,
    val title: String,
    val message: String,
    val action: String,
    val actionUrl: String,
    val businessSlug: String,
    val businessName: String,
    val businessUrl: String,
    val offerId: Long,
    val publishedAt: String,
)
