/*
 * Immutable record of an email, a first and last name, and a role code with its label.
 */
package it.zalrerio.android.data

data class OwnerAccount(
    val email: String,
    val firstName: String,
    val lastName: String,
    val role: String,
    val roleLabel: String,
)
