/*
 * Wraps a MainViewModel as a no-argument function that runs refresh.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class RefreshCallback(
  private val viewModel: MainViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.refresh()
  }
}
