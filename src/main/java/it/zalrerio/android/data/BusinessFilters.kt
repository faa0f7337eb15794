/*
 * Bundles filter criteria: a text query, nullable city and category, and two flags defaulting
 * false.
 */
package it.zalrerio.android.data

data class BusinessFilters(
    val query: String = "",
    val city: String? = null,
    val category: String? = null,
    val openNow: Boolean = false,
    val withOffer: Boolean = false,
)
