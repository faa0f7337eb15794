/*
 * Fetches the business page from the API using the current filters.
 */
package it.zalrerio.android

import it.zalrerio.android.data.BusinessPage

internal suspend fun MainViewModel.loadBusinesses(): BusinessPage = api.businesses(filters())
