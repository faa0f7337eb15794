/*
 * Pairs an email string with a message string as one immutable value with generated equality.
 */
package it.zalrerio.android.data

data class OwnerRegistrationResult(
    val email: String,
    val message: String,
)
