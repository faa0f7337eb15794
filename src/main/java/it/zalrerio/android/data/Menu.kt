/*
 * Describes a named menu with its kind label, description and ordered sections.
 */
package it.zalrerio.android.data

data class Menu(
    val id: Long,
    val name: String,
    val kindLabel: String,
    val description: String,
    val sections: List<MenuSection>,
)
