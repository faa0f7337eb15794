/*
 * Calls operation with the token directly and returns the content it produces.
 */
package it.zalrerio.android

import it.zalrerio.android.data.OwnerContent

internal suspend fun MainViewModel.mutateOwnerContent(
    operation: (String) -> OwnerContent,
    token: String
): OwnerContent = operation(token)
