/*
 * Ends the owner session for the given token through the API.
 */
package it.zalrerio.android

internal suspend fun MainViewModel.logoutOwner(token: String) = api.logoutOwner(token)
