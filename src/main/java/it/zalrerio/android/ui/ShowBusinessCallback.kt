/*
 * Binds a MainViewModel and one BusinessSummary into a no-argument function that shows that
 * business by its slug.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.BusinessSummary

internal class ShowBusinessCallback(
  private val viewModel: MainViewModel,
  private val business: BusinessSummary,
) : () -> Unit {
  override fun invoke() {
    viewModel.showBusiness(business.slug)
  }
}
