/*
 * Fetches the filtered business page, then the city's offers, and returns both as a pair.
 */
package it.zalrerio.android

import it.zalrerio.android.data.BusinessPage
import it.zalrerio.android.data.OfferPage

internal suspend fun MainViewModel.loadHome(city: String): Pair<BusinessPage, OfferPage> = api.businesses(filters()) to api.offers(city)
