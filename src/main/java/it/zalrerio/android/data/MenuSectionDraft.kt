/*
 * Holds a section's editable fields; only menuId lacks a default, and id defaults to null.
 */
package it.zalrerio.android.data

data class MenuSectionDraft(
    val id: Long? = null,
    val menuId: Long,
    val name: String = "",
    val description: String = "",
)
