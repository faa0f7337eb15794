/*
 * Describes a category by name, slug, icon string and description, all of them non-null.
 */
package it.zalrerio.android.data

data class Category(
    val name: String,
    val slug: String,
    val icon: String,
    val description: String,
)
