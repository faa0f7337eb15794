package it.zalrerio.android

import it.zalrerio.android.data.OwnerLoginResult

/**
 * Same server login as performLogin, but local favorites are not synced.
 */
internal suspend fun MainViewModel.loginOwnerRemote(email: String, password: String): OwnerLoginResult =
    api.loginOwner(email, password)
