/*
 * Bundles lists of the City and Category types that OwnerBusiness fields use.
 */
package it.zalrerio.android.data

data class OwnerCatalog(val cities: List<City>, val categories: List<Category>)
