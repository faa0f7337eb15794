package it.zalrerio.android.data

/** Stato dell'abbonamento del profilo. */
data class OwnerSubscription(
    val status: String,
    val statusLabel: String,
    val hasAccess: Boolean,
    val currentPeriodEnd: String?,
    val manageUrl: String,
)
