/*
 * Applies the operation first, then fetches the dashboard so it reflects that change.
 */
package it.zalrerio.android

import it.zalrerio.android.data.OwnerDashboard

internal suspend fun MainViewModel.runOwnerDashboardUpdate(
    operation: (String) -> Unit,
    token: String
): OwnerDashboard {
    operation(token)
    return api.ownerDashboard(token)
}
