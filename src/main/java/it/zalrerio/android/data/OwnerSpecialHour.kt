package it.zalrerio.android.data

/** Eccezione puntuale: chiusura completa oppure orario diverso da quello settimanale. */
data class OwnerSpecialHour(
    val id: Long,
    val date: String,
    val closed: Boolean,
    val startTime: String,
    val endTime: String,
    val note: String,
)
