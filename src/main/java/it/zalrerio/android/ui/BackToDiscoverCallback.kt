/*
 * Wraps a MainViewModel so that calling it as a no-argument function runs backToDiscover.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class BackToDiscoverCallback(
  private val viewModel: MainViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.backToDiscover()
  }
}
