package it.zalrerio.android

import it.zalrerio.android.data.OwnerLoginResult

/**
 * Same server login as loginCustomer, but local favorites are not synced.
 */
internal suspend fun MainViewModel.loginOwner(email: String, password: String): OwnerLoginResult =
    api.loginOwner(email, password)
