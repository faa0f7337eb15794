/*
 * Holds a label, a boolean value and a no-argument callback together.
 */
package it.zalrerio.android.ui

internal data class ToggleSpec(val label: String, val value: Boolean, val toggle: () -> Unit)
