/*
 * Bundles an integer score with a double average and an integer count as one value.
 */
package it.zalrerio.android.data

data class RatingResult(
    val score: Int,
    val average: Double,
    val count: Int,
)
