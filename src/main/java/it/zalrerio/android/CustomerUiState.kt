/*
 * Immutable snapshot of the customer screen: loaded state, loading flag, error and message text.
 */
package it.zalrerio.android

import it.zalrerio.android.data.CustomerState

data class CustomerUiState(
    val state: CustomerState? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
