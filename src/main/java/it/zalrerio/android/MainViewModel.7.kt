package it.zalrerio.android

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.zalrerio.android.notifications.NotificationScheduler
import it.zalrerio.android.security.SecureTokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("zalrerio_preferences", Context.MODE_PRIVATE)
    private val tokenStore = SecureTokenStore(application)
    private var detailOrigin: Screen? = null
    private var cityPickerOrigin: Screen? = null

    fun locationPermissionDenied() {
        discover = discover.copy(
            loading = false,
            error = "Posizione non autorizzata. Puoi scegliere la città qui sotto.",
        )
    }

    fun openCityPicker() {
        // Only a different screen is recorded, so reopening the picker from itself keeps the
        // screen it was first opened from.
        if (screen != Screen.CityPicker) cityPickerOrigin = screen
        discover = discover.copy(error = null)
        screen = Screen.CityPicker
    }

    fun closeCityPicker() {
        // Without a selected city the picker cannot be dismissed and the screen stays unchanged.
        if (discover.selectedCity != null) {
            screen = if (cityPickerOrigin == Screen.AllBusinesses) Screen.AllBusinesses else Screen.Discover
        }
    }

    fun showAllBusinesses() {
        discover = discover.copy(favoritesOnly = false)
        screen = Screen.AllBusinesses
    }

    fun showFavorites() {
        if (tokenStore.read() == null) {
            showCustomerWelcome()
            return
        }
        discover = discover.copy(favoritesOnly = true)
        screen = Screen.AllBusinesses
    }

    fun exploreCategory(slug: String) {
        discover = discover.copy(
            search = "",
            activeCategory = slug,
            openNow = false,
            withOffer = false,
            favoritesOnly = false,
        )
        screen = Screen.AllBusinesses
        loadBusinesses()
    }

    fun selectCategory(slug: String?) {
        discover = discover.copy(activeCategory = slug)
        loadBusinesses()
    }

    fun toggleOpenNow() {
        discover = discover.copy(openNow = !discover.openNow)
        loadBusinesses()
    }

    fun toggleWithOffer() {
        discover = discover.copy(withOffer = !discover.withOffer)
        loadBusinesses()
    }

    fun clearFilters() {
        discover = discover.copy(search = "", activeCategory = null, openNow = false, withOffer = false)
        loadBusinesses()
    }

    fun backToDiscover() {
        discover = discover.copy(
            search = "",
            activeCategory = null,
            openNow = false,
            withOffer = false,
            favoritesOnly = false,
        )
        screen = Screen.Discover
        loadHome()
    }

    fun showBusiness(slug: String) {
        // Moving from one detail to another keeps the first non-detail origin, so going back
        // returns to that list instead of the previous detail.
        if (screen !is Screen.Detail) detailOrigin = screen
        screen = Screen.Detail(slug)
        detail = DetailState(loading = true)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { fetchBusinessDetail(slug) } }
                .onSuccess { detail = DetailState(business = it) }
                .onFailure { detail = DetailState(loading = false, error = readableError(it)) }
        }
    }

    fun retryDetail() {
        // Does nothing unless a detail screen is showing.
        val currentScreen = screen as? Screen.Detail ?: return
        showBusiness(currentScreen.slug)
    }

    fun backFromDetail() {
        screen = if (detailOrigin == Screen.AllBusinesses) Screen.AllBusinesses else Screen.Discover
        detail = DetailState()
    }

    fun toggleFavorite(slug: String) {
        val token = tokenStore.read() ?: return showCustomerWelcome()
        val makeFavorite = slug !in favoriteSlugs
        // True only when re-adding a favorite whose notifications are still on locally, so they
        // are kept.
        val keepNotifications = makeFavorite && slug in notificationSlugs
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    fetchFavoriteToggle(token, slug, makeFavorite, keepNotifications)
                }
            }.onSuccess { result ->
                favoriteSlugs = favoriteSlugs.toMutableSet().apply {
                    // The server's result decides the new state, not makeFavorite, so a request
                    // the server did not apply leaves the local set matching it.
                    if (result.favorite) add(slug) else remove(slug)
                }.toSet()
                // Removing a favorite also drops its notifications locally.
                if (!result.favorite) notificationSlugs = notificationSlugs - slug
                preferences.edit {
                    putStringSet("favorite_businesses", favoriteSlugs)
                }
                // Scheduling stays on only while at least one business has notifications enabled.
                NotificationScheduler.update(getApplication(), notificationSlugs.isNotEmpty())
                refreshCustomer(silent = true)
            }.onFailure {
                // The error is stored on the detail state even when another screen is showing.
                detail = detail.copy(savingError = readableOwnerError(it))
            }
        }
    }

    fun toggleNotifications(slug: String, enabled: Boolean) {
        val token = tokenStore.read() ?: return showCustomerWelcome()
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    fetchNotificationToggle(token, slug, enabled)
                }
            }.onSuccess { result ->
                favoriteSlugs = favoriteSlugs + slug
                notificationSlugs = notificationSlugs.toMutableSet().apply {
                    if (result.notificationsEnabled) add(slug) else remove(slug)
                }.toSet()
                preferences.edit {
                    putStringSet("favorite_businesses", favoriteSlugs)
                }
                NotificationScheduler.update(getApplication(), notificationSlugs.isNotEmpty())
                refreshCustomer(silent = true)
            }.onFailure {
                detail = detail.copy(savingError = readableOwnerError(it))
            }
        }
    }

    /**
     * Returns 0 when no rating is stored for the slug.
     */
    fun ratingFor(slug: String): Int = preferences.getInt("rating_$slug", 0)

}
