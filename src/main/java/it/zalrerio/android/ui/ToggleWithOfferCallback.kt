/*
 * Wraps a MainViewModel as a no-argument function that runs toggleWithOffer.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class ToggleWithOfferCallback(
  private val viewModel: MainViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.toggleWithOffer()
  }
}
