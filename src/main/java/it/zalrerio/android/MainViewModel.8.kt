package it.zalrerio.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.zalrerio.android.data.ApiException
import it.zalrerio.android.data.BusinessDraft
import it.zalrerio.android.data.BusinessFilters
import it.zalrerio.android.data.City
import it.zalrerio.android.data.OwnerBusiness
import it.zalrerio.android.security.SecureTokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.text.Normalizer

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences: SharedPreferences =
        application.getSharedPreferences("zalrerio_seen_secure_v2", Context.MODE_PRIVATE)
    private val tokenStore = SecureTokenStore(application)
    private var searchJob: Job? = null

    fun rateBusiness(slug: String, score: Int) {
        // A missing token sends the user to the customer welcome instead of rating, and nothing
        // else changes.
        val token = tokenStore.read() ?: run { showCustomerWelcome(); return }
        // The loading flag is set before the launch, so repeat taps are ignored until the request
        // settles. Scores outside 1..5 are dropped without an error.
        if (detail.ratingLoading || score !in 1..5) return
        detail = detail.copy(ratingLoading = true, ratingError = null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    placesClient.rate(slug, score, token)
                }
            }.onSuccess { result ->
                preferences.edit().putInt("rating_$slug", result.score).apply()
                // The business is read after the request returns, so the newest detail state is
                // updated. When it is null, only the flags are cleared.
                val business = detail.business
                detail = detail.copy(ratingLoading = false, ratingError = null,
                    business = business?.copy(summary = business.summary.copy(
                        averageRating = result.average, ratingCount = result.count)))
            }.onFailure { error ->
                detail = detail.copy(ratingLoading = false, ratingError = readableError(error))
            }
        }
    }

    private fun loadHome() {
        val city = discover.selectedCity ?: return
        // loadHome and loadBusinesses share searchJob, so a newer load cancels the older one and
        // stale results cannot overwrite it.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            discover = discover.copy(loading = true, error = null)
            runCatching {
                // The two requests run one after the other, and a failure in either one fails the
                // whole home load.
                withContext(Dispatchers.IO) {
                    val businesses = placesClient.businesses(
                        BusinessFilters(city = city, openNow = true)
                    )
                    val offers = placesClient.weeklyOffers(city = city)
                    businesses to offers
                }
            }.onSuccess { (businesses, offers) ->
                discover = discover.copy(
                    businesses = businesses.businesses, totalBusinesses = businesses.count,
                    offers = offers.offers, totalOffers = offers.count,
                    loading = false
                )
            }.onFailure { error ->
                discover = discover.copy(
                    loading = false, error = readableError(error)
                )
            }
        }
    }

    private fun loadBusinesses() {
        if (discover.selectedCity == null) return
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            discover = discover.copy(loading = true, error = null)
            runCatching {
                withContext(Dispatchers.IO) {
                    placesClient.businesses(filters())
                }
            }.onSuccess { page ->
                discover = discover.copy(
                    businesses = page.businesses, totalBusinesses = page.count,
                    loading = false
                )
            }.onFailure { error ->
                discover = discover.copy(loading = false, error = readableError(error))
            }
        }
    }

    /**
     * The arguments are positional, so they must follow the parameter order of BusinessFilters.
     */
    private fun filters(): BusinessFilters = BusinessFilters(
        discover.query,
        discover.selectedCity,
        discover.selectedCategory,
        discover.openNow,
        discover.withOffer
    )

    /**
     * An IOException message is shown unless it is blank or starts with "Impossibile contattare".
     * Any other error gets generic text.
     */
    private fun readableError(error: Throwable): String = when (error) {
        is IOException -> error.message?.takeIf { it.isNotBlank() && !it.startsWith("Impossibile contattare") }
            ?: "Non riesco a collegarmi a ZalreRio. Controlla la connessione e riprova."
        else -> "Qualcosa non ha funzionato. Riprova tra poco."
    }

    private fun readableOwnerError(error: Throwable): String = when (error) {
        is ApiException -> error.message?.takeIf { it.isNotBlank() } ?: "Non è stato possibile completare l’operazione."
        is IOException -> "Non riesco a collegarmi a ZalreRio. Controlla la connessione e riprova."
        else -> "Qualcosa non ha funzionato. Riprova tra poco."
    }

    /**
     * The arguments are positional, so the order must match the BusinessDraft constructor.
     */
    private fun OwnerBusiness.toDraft(): BusinessDraft = BusinessDraft(name, city.slug,
        category.slug, secondaryCategories.map { it.slug }, shortDescription, description, address, postalCode,
        province, phone, whatsapp, publicEmail, website, instagram, facebook, justEatUrl, deliverooUrl,
        priceRange, accessibility, indoorSeating, outdoorSeating, takeaway, externalDelivery, wifi,
        petsAllowed, breakfast, lunch, aperitif, dinner)

    companion object {
        // Gives the first city whose normalized name matches, or null when none does. For example,
        // "Città di Milano" normalizes to "milano".
        internal fun matchCity(cities: List<City>, detectedName: String): City? {
            val detected = detectedName.normalizePlace()
            return cities.firstOrNull { it.name.normalizePlace() == detected }
        }

        // Strips accents, case and common "city of" prefixes so detected place names match city names.
        private fun String.normalizePlace(): String = Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "").lowercase()
            .removePrefix("citta di ").removePrefix("comune di ").trim()
    }
}
