/*
 * Logs in, pushes locally saved favorites to the account, then loads the customer state.
 */
package it.zalrerio.android

import it.zalrerio.android.data.CustomerState
import it.zalrerio.android.data.OwnerLoginResult

internal suspend fun MainViewModel.performLogin(
    email: String,
    password: String
): Pair<OwnerLoginResult, CustomerState> {
    val ownerLogin = api.loginOwner(email, password)
    val serverSlugs = ownerLogin.customer.favorites.map { it.business.slug }.toSet()
    // Uploads only the local slugs the server lacks: local {a, b} and server {b} sends just a. The
    // state fetch comes afterwards so it includes them.
    favoriteSlugs
        .filterNot(serverSlugs::contains)
        .forEach { slug -> api.setFavorite(ownerLogin.token, slug, true, false) }
    return ownerLogin to api.customerState(ownerLogin.token)
}
