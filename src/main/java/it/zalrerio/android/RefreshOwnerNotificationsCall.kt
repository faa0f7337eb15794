/*
 * Loads the owner notification feed for the given token by suspending on the view model's api.
 */
package it.zalrerio.android

import it.zalrerio.android.data.OwnerNotificationFeed

class RefreshOwnerNotificationsCall(
    private val viewModel: MainViewModel,
    private val token: String,
) {
    suspend operator fun invoke(): OwnerNotificationFeed {
        return viewModel.api.ownerNotifications(token)
    }
}
