/*
 * Immutable snapshot of the owner dashboard, the business draft, and loading, error and message
 * state.
 */
package it.zalrerio.android

import it.zalrerio.android.data.BusinessDraft
import it.zalrerio.android.data.OwnerDashboard

data class OwnerUiState(
    val dashboard: OwnerDashboard? = null,
    val draft: BusinessDraft = BusinessDraft(),
    val loading: Boolean = false,
    val error: String? = null,
    val message: String? = null
)
