/*
 * Pairs a login token with the owner's dashboard and customer state.
 */
package it.zalrerio.android.data

data class OwnerLoginResult(
    val token: String,
    val dashboard: OwnerDashboard,
    val customer: CustomerState,
)
