/*
 * Returns the detail for one business slug by calling the view model's api.
 */
package it.zalrerio.android

import it.zalrerio.android.data.BusinessDetail

suspend fun MainViewModel.fetchBusinessDetail(slug: String): BusinessDetail = api.business(slug)
