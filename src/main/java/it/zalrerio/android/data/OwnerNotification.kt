/*
 * Immutable notification record whose action, deep link and creation time are plain strings.
 */
package it.zalrerio.android.data

data class OwnerNotification(
    val id: Long,
    val kind: String,
    val title: String,
    val message: String,
    val action: String,
    val actionLabel: String,
    val deepLink: String,
    val createdAt: String,
    val read: Boolean,
)
