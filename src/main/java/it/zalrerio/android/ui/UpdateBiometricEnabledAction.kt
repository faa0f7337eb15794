/*
 * Boolean callback that passes the given flag unchanged to the view model's
 * updateBiometricEnabled.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class UpdateBiometricEnabledAction(
    private val viewModel: MainViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.updateBiometricEnabled(enabled)
}
