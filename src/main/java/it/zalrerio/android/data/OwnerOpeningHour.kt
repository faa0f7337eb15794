package it.zalrerio.android.data

/** Fascia di apertura settimanale. */
data class OwnerOpeningHour(
    val id: Long,
    val weekday: Int,
    val weekdayLabel: String,
    val startTime: String,
    val endTime: String,
)
