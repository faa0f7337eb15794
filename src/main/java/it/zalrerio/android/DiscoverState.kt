/*
 * Immutable snapshot of the discover screen: catalog, business and offer lists with their counts,
 * search and filter choices, location status and paging flags.
 */
package it.zalrerio.android

import it.zalrerio.android.data.BusinessSummary
import it.zalrerio.android.data.Catalog
import it.zalrerio.android.data.Offer

/**
 * Defaults describe a first load in progress: loading starts true, lists are empty, counts are
 * zero, and every filter flag is off.
 */
data class DiscoverState(
    val catalog: Catalog? = null,
    val businesses: List<BusinessSummary> = emptyList(),
    val offers: List<Offer> = emptyList(),
    val totalCount: Int = 0,
    val offerCount: Int = 0,
    val query: String = "",
    val selectedCity: String? = null,
    val selectedCategory: String? = null,
    val openNow: Boolean = false,
    val withOffer: Boolean = false,
    val favoritesOnly: Boolean = false,
    val locating: Boolean = false,
    val locationMessage: String? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val alternateCitySlot: String? = null,
    val citySlotManual: Boolean = false,
    val loadingMore: Boolean = false,
    val endReached: Boolean = false,
    val updatedAt: String? = null,
)
