/*
 * Sets notifications for a slug through api.setFavorite, always asking for favorite true as well.
 */
package it.zalrerio.android

import it.zalrerio.android.data.FavoriteResult

suspend fun MainViewModel.setNotificationsOnServer(
    token: String,
    slug: String,
    enabled: Boolean
): FavoriteResult = api.setFavorite(
    token,
    slug,
    true,
    enabled
)
