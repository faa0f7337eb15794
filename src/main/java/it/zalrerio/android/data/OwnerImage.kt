/*
 * One image record whose url and thumbnailUrl may be null.
 */
package it.zalrerio.android.data

data class OwnerImage(
    val id: Long,
    val kind: String,
    val kindLabel: String,
    val url: String?,
    val thumbnailUrl: String?,
    val altText: String,
    val caption: String,
)
