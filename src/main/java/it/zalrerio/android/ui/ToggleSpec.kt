package it.zalrerio.android.ui

/**
 * Pairs a label with its current value and the action that flips it.
 */
private data class ToggleSpec(val label: String, val value: Boolean, val toggle: () -> Unit)
