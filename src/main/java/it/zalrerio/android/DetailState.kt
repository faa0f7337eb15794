/*
 * Immutable snapshot of the business detail screen, with loading and error fields kept apart for
 * the business itself, its rating and saving.
 */
package it.zalrerio.android

import it.zalrerio.android.data.BusinessDetail

data class DetailState(
    val business: BusinessDetail? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val ratingLoading: Boolean = false,
    val ratingError: String? = null,
    val savingError: String? = null,
)
