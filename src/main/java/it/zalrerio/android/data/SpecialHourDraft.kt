/*
 * One date's special-hours entry; defaults to closed with blank times and note.
 */
package it.zalrerio.android.data

data class SpecialHourDraft(
    val date: String,
    val closed: Boolean = true,
    val startTime: String = "",
    val endTime: String = "",
    val note: String = ""
)
