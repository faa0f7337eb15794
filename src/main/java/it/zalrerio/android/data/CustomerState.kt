/*
 * Groups an OwnerAccount with that customer's favorites, each carrying its own notification flag.
 */
package it.zalrerio.android.data

data class CustomerState(
    val account: OwnerAccount,
    val favorites: List<CustomerFavorite>,
)
