/*
 * Ends the customer's session by calling the API's owner logout with the token.
 */
package it.zalrerio.android

internal suspend fun MainViewModel.logoutCustomer(token: String) =
    api.logoutOwner(token)
