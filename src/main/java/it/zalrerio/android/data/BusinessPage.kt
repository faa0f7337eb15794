/*
 * Groups business summaries with a count that is a separate field, not taken from the list's size.
 */
package it.zalrerio.android.data

data class BusinessPage(
    val count: Int,
    val businesses: List<BusinessSummary>,
)
