/*
 * Groups a section's id, name and description with its list of MenuItem entries.
 */
package it.zalrerio.android.data

data class MenuSection(
    val id: Long,
    val name: String,
    val description: String,
    val items: List<MenuItem>,
)
