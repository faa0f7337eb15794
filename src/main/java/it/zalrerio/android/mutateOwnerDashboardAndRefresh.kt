/*
 * Applies an owner change, reloads the dashboard and stores the outcome in owner state, clearing
 * loading either way and setting a message or an error.
 */
package it.zalrerio.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.mutateOwnerDashboardAndRefresh(
    operation: (String) -> Unit,
    token: String,
    message: String?
) {
    runCatching {
        // Runs the update on the IO dispatcher; any thrown error becomes the failure branch. With
        // a null message, published true gives "Scheda pubblicata.", otherwise "Scheda nascosta.".
        withContext(Dispatchers.IO) {
            runOwnerDashboardUpdate(operation, token)
        }
    }.onSuccess { dashboard ->
        owner = owner.copy(
            dashboard = dashboard,
            loading = false,
            message = message ?: if (dashboard.business?.published == true) "Scheda pubblicata." else "Scheda nascosta."
        )
    }.onFailure { error ->
        owner = owner.copy(
            loading = false,
            error = readableOwnerError(error)
        )
    }
}
