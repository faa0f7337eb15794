/*
 * Holds one image's links and text; either link may be null, while alt text and caption never are.
 */
package it.zalrerio.android.data

data class BusinessImage(
    val url: String?,
    val thumbnailUrl: String?,
    val altText: String,
    val caption: String,
)
