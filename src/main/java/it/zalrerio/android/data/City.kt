/*
 * Describes a city by name, slug, province, postal code and region; isDefault marks it as a
 * default.
 */
package it.zalrerio.android.data

data class City(
    val name: String,
    val slug: String,
    val province: String,
    val postalCode: String,
    val region: String,
    val isDefault: Boolean,
)
