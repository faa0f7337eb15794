/*
 * Pairs a list of NotificationUpdate entries with a checkedAt string.
 */
package it.zalrerio.android.data

data class NotificationBatch(
    val checkedAt: String,
    val updates: List<NotificationUpdate>,
)
