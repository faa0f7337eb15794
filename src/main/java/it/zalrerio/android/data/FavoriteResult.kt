/*
 * Reports the favorite and notification flags for the business identified by slug.
 */
package it.zalrerio.android.data

data class FavoriteResult(
    val slug: String,
    val favorite: Boolean,
    val notificationsEnabled: Boolean,
)
