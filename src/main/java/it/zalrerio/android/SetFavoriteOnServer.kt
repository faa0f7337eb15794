/*
 * Passes token, slug, favorite flag and notification choice unchanged to api.setFavorite,
 * returning its FavoriteResult.
 */
package it.zalrerio.android

import it.zalrerio.android.data.FavoriteResult

suspend fun MainViewModel.setFavoriteOnServer(
    token: String,
    slug: String,
    shouldFavorite: Boolean,
    notificationsEnabled: Boolean
): FavoriteResult = api.setFavorite(
    token,
    slug,
    shouldFavorite,
    notificationsEnabled
)
