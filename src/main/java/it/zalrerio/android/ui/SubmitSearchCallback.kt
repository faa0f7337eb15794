/*
 * Wraps a MainViewModel as a no-argument function that runs submitSearch.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class SubmitSearchCallback(
  private val viewModel: MainViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.submitSearch()
  }
}
