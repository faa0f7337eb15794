/*
 * Holds menu form values with defaults: no id, blank text, kind main, published.
 */
package it.zalrerio.android.data

data class MenuDraft(
    val id: Long? = null,
    val name: String = "",
    val kind: String = "main",
    val description: String = "",
    val published: Boolean = true,
)
