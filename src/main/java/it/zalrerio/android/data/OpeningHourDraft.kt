/*
 * Holds one weekday number with its start and end times as plain strings, compared by value.
 */
package it.zalrerio.android.data

data class OpeningHourDraft(
    val weekday: Int,
    val startTime: String,
    val endTime: String,
)
