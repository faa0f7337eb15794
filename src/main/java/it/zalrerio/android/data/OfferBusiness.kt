/*
 * Immutable business summary pairing slug and name with city and category.
 */
package it.zalrerio.android.data

data class OfferBusiness(
    val slug: String,
    val name: String,
    val city: City,
    val category: Category
)
