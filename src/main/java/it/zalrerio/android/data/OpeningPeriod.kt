/*
 * Pairs a weekday number and its label string with start and end time strings.
 */
package it.zalrerio.android.data

data class OpeningPeriod(
    val weekday: Int,
    val weekdayLabel: String,
    val startTime: String,
    val endTime: String,
)
