package it.zalrerio.android.location

/** The place name that reverse geocoding gave for the device's position. */
data class DetectedCity(val name: String)
