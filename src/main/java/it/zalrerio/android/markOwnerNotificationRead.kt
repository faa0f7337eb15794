/*
 * Marks one owner notification as read and returns the API's Int result.
 */
package it.zalrerio.android

internal suspend fun MainViewModel.markOwnerNotificationRead(token: String, id: Long): Int =
    api.markOwnerNotificationRead(token, id)
