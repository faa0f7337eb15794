/*
 * Closed set of screens to show; only Detail carries data, a slug.
 */
package it.zalrerio.android

sealed interface Screen {
    data object Discover : Screen
    data object CityPicker : Screen
    data object AllBusinesses : Screen
    data class Detail(val slug: String) : Screen
}
