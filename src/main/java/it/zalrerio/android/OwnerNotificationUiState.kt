/*
 * Immutable snapshot of owner notifications; the unread count is a separate field, not computed
 * from the list.
 */
package it.zalrerio.android

import it.zalrerio.android.data.OwnerNotification

data class OwnerNotificationUiState(
    val notifications: List<OwnerNotification> = emptyList(),
    val unreadCount: Int = 0,
    val loading: Boolean = false,
    val error: String? = null
)
