/*
 * Notification list paired with a stored unread count, not computed from it.
 */
package it.zalrerio.android.data

data class OwnerNotificationFeed(
    val unreadCount: Int,
    val notifications: List<OwnerNotification>,
)
