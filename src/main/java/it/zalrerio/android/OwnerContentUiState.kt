/*
 * Immutable snapshot of owner content with its loading flag, error and message text.
 */
package it.zalrerio.android

import it.zalrerio.android.data.OwnerContent

data class OwnerContentUiState(
    val data: OwnerContent? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val message: String? = null
)
