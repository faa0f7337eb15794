/*
 * One menu record holding its sections list and a published flag.
 */
package it.zalrerio.android.data

data class OwnerMenu(
    val id: Long,
    val name: String,
    val kind: String,
    val kindLabel: String,
    val description: String,
    val published: Boolean,
    val sections: List<OwnerMenuSection>,
)
