/*
 * Bundles a list of cities and a list of categories, the same types each BusinessSummary holds.
 */
package it.zalrerio.android.data

data class Catalog(
    val cities: List<City>,
    val categories: List<Category>,
)
