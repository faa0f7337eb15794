/*
 * Wraps a MainViewModel as a no-argument function that runs openCityPicker.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class OpenCityPickerCallback(
  private val viewModel: MainViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.openCityPicker()
  }
}
