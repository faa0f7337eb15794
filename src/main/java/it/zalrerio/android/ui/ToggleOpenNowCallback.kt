/*
 * Wraps a MainViewModel as a no-argument function that runs toggleOpenNow.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class ToggleOpenNowCallback(
  private val viewModel: MainViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.toggleOpenNow()
  }
}
