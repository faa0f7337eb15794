/*
 * Adapts a MainViewModel to a function of one String that passes each query straight to
 * updateQuery.
 */
package it.zalrerio.android.ui

import it.zalrerio.android.MainViewModel

internal class UpdateQueryCallback(
  private val viewModel: MainViewModel,
) : (String) -> Unit {
  override fun invoke(query: String) {
    viewModel.updateQuery(query)
  }
}
