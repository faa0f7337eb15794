package it.zalrerio.android

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.zalrerio.android.data.ApiException
import it.zalrerio.android.data.MenuDraft
import it.zalrerio.android.data.MenuItemDraft
import it.zalrerio.android.data.MenuSectionDraft
import it.zalrerio.android.data.ZalreRioApi
import it.zalrerio.android.data.OwnerContent
import it.zalrerio.android.location.CityLocationResolver
import it.zalrerio.android.security.SecureTokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    application: Application,
    private val locationResolver: CityLocationResolver,
    private val preferences: SharedPreferences,
    private val tokenStore: SecureTokenStore
) : AndroidViewModel(application) {
    private val api = ZalreRioApi()

    fun deleteOwnerOffer(id: Long) {
        mutateOwnerContent("Offerta eliminata.") { api.deleteOwnerOffer(it, id) }
    }

    fun saveOwnerMenu(draft: MenuDraft) {
        mutateOwnerContent("Menù salvato.") { api.saveOwnerMenu(it, draft) }
    }

    fun deleteOwnerMenu(id: Long) {
        mutateOwnerContent("Menù eliminato.") { api.deleteOwnerMenu(it, id) }
    }

    fun saveOwnerMenuSection(draft: MenuSectionDraft) {
        mutateOwnerContent("Sezione salvata.") { api.saveOwnerMenuSection(it, draft) }
    }

    fun deleteOwnerMenuSection(id: Long) {
        mutateOwnerContent("Sezione eliminata.") { api.deleteOwnerMenuSection(it, id) }
    }

    fun saveOwnerMenuItem(draft: MenuItemDraft) {
        mutateOwnerContent("Voce salvata.") { api.saveOwnerMenuItem(it, draft) }
    }

    fun deleteOwnerMenuItem(id: Long) {
        mutateOwnerContent("Voce eliminata.") { api.deleteOwnerMenuItem(it, id) }
    }

    private fun mutateOwnerContent(message: String, operation: (String) -> OwnerContent) {
        // With no stored token the owner is sent back to the welcome screen before any request is
        // made.
        val token = tokenStore.read() ?: run {
            experience = Experience.OwnerWelcome
            return
        }
        // A mutation already in flight makes later calls return here, so those calls are dropped,
        // not queued.
        if (ownerContent.loading) return
        ownerContent = ownerContent.copy(error = null, loading = true, message = null)
        viewModelScope.launch {
            // Any exception from the operation, including ApiException, is caught here and routed
            // to ownerContentFailure.
            runCatching {
                withContext(Dispatchers.IO) { operation(token) }
            }.onSuccess { content ->
                ownerContent = OwnerContentUiState(content = content, message = message)
            }.onFailure { failure ->
                ownerContentFailure(failure)
            }
        }
    }

    private fun ownerContentFailure(error: Throwable) {
        // An expired session sends the owner back to the welcome screen.
        if (error is ApiException && error.statusCode == 401) {
            // The stale token is cleared so later mutations stop at the missing-token check and
            // never send it again.
            tokenStore.clear()
            owner = OwnerUiState(error = "La sessione è scaduta. Accedi di nuovo.")
            ownerContent = OwnerContentUiState()
            experience = Experience.OwnerWelcome
            return
        }
        ownerContent = ownerContent.copy(loading = false, error = readableOwnerError(error))
    }

    fun refresh() {
        viewModelScope.launch {
            discover = discover.copy(loading = true, error = null)
            runCatching { withContext(Dispatchers.IO) { api.catalog() } }
                .onSuccess { catalog ->
                    val savedSlug = preferences.getString("selected_city", null)
                    // Keep the current city if it is still offered, otherwise fall back to the saved one.
                    val selectedSlug = discover.selectedCity
                        ?.takeIf { slug -> catalog.cities.any { it.slug == slug } }
                        ?: savedSlug?.takeIf { slug -> catalog.cities.any { it.slug == slug } }
                    discover = discover.copy(
                        catalog = catalog,
                        selectedCity = selectedSlug,
                        loading = selectedSlug != null
                    )
                    if (selectedSlug == null) screen = Screen.CityPicker
                }
                .onFailure {
                    discover = discover.copy(
                        loading = false,
                        error = readableError(it)
                    )
                }
            // This runs after both success and failure, so a city selected before a failed catalog
            // fetch still loads its home.
            if (discover.selectedCity != null) loadHome()
        }
    }

    fun updateQuery(value: String) {
        discover = discover.copy(query = value)
    }

    fun submitSearch() {
        // Resets paging so the new query starts from the first page.
        discover = discover.copy(endReached = false)
        screen = Screen.AllBusinesses
        loadBusinesses()
    }

    fun chooseCity(slug: String) {
        // Slugs not in the loaded catalog, or any slug while no catalog is loaded, are ignored.
        val city = discover.catalog?.cities?.firstOrNull { it.slug == slug } ?: return
        // The saved slug is what refresh falls back to when no city is currently selected.
        preferences.edit().putString("selected_city", city.slug).apply()
        discover = discover.copy(
            query = "",
            selectedCity = city.slug,
            alternateCitySlot = null,
            citySlotManual = false,
            loadingMore = false,
            endReached = false,
            locationMessage = null
        )
        screen = Screen.Discover
        loadHome()
    }

    fun detectCurrentCity() {
        // Prevents overlapping location lookups while one is still running.
        if (discover.locating) return
        discover = discover.copy(locating = true, locationMessage = null)
        viewModelScope.launch {
            runCatching { locationResolver.detect() }
                .onSuccess { detected ->
                    val cities = discover.catalog?.cities ?: emptyList()
                    val match = matchCity(cities, detected.name)
                    if (match == null) {
                        discover = discover.copy(
                            locating = false,
                            locationMessage = "Sei a ${detected.name}. ZalreRio non è ancora attivo qui: puoi scegliere una delle città disponibili."
                        )
                    } else {
                        discover = discover.copy(locating = false)
                        chooseCity(match.slug)
                    }
                }
                .onFailure {
                    discover = discover.copy(
                        locating = false,
                        locationMessage = it.message ?: "Non sono riuscito a rilevare la città. Sceglila dall’elenco."
                    )
                }
        }
    }
}
