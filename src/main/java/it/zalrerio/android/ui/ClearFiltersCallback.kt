/*
 * Wraps a MainViewModel as a no-argument function that runs clearFilters.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class ClearFiltersCallback(
  private val viewModel: MainViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.clearFilters()
  }
}
