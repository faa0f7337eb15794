/*
 * Fetches the catalog by suspending on the view model's api.
 */
package it.zalrerio.android

import it.zalrerio.android.data.Catalog

class CatalogCall(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): Catalog {
        return viewModel.api.catalog()
    }
}
