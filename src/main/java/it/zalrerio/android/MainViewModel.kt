package it.zalrerio.android

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.zalrerio.android.data.ZalreRioApi
import it.zalrerio.android.location.CityLocationResolver
import it.zalrerio.android.notifications.NotificationScheduler
import it.zalrerio.android.security.SecureTokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var searchJob: Job? = null
    private val api = ZalreRioApi()
    private val locationResolver = CityLocationResolver(application)
    private val preferences = application.getSharedPreferences("zalrerio", Context.MODE_PRIVATE)
    private val tokenStore = SecureTokenStore(application)
    private var detailOrigin: Screen = Screen.Discover
    private var cityPickerOrigin: Screen = Screen.Discover

    var screen by mutableStateOf<Screen>(Screen.Discover)
        private set

    var experience by mutableStateOf<Experience>(Experience.Splash)
        private set

    var discover by mutableStateOf(DiscoverState())
        private set

    var detail by mutableStateOf(DetailState())
        private set

    var owner by mutableStateOf(OwnerUiState())
        private set

    var ownerContent by mutableStateOf(OwnerContentUiState())
        private set

    var customer by mutableStateOf(CustomerUiState())
        private set

    var ownerNotifications by mutableStateOf(OwnerNotificationUiState())
        private set

    /**
     * The returned set is copied so the state never shares the instance handed out by preferences.
     */
    var favoriteSlugs by mutableStateOf(
        preferences.getStringSet("favorite_businesses", emptySet())?.toSet() ?: emptySet()
    )
        private set

    var notificationSlugs by mutableStateOf<Set<String>>(emptySet())
        private set

    var pendingOwnerEmail by mutableStateOf(preferences.getString("pending_owner_email", "").orEmpty())
        private set

    var biometricEnabled by mutableStateOf(preferences.getBoolean("owner_biometric_enabled", false))
        private set

    /**
     * The catalog starts loading at construction, while the splash is still showing.
     */
    init { refresh() }

    fun finishSplash() {
        // Unfinished onboarding wins over any saved mode; an owner without a stored token gets the
        // welcome, and an enabled biometric gate comes before the hub.
        if (!preferences.getBoolean("onboarding_seen", false)) {
            experience = Experience.Onboarding(0)
        } else when (preferences.getString("preferred_mode", null)) {
            "visitor" -> { experience = Experience.Visitor; refreshCustomer(silent = true) }
            "owner" -> if (tokenStore.read() == null) experience = Experience.OwnerWelcome
            else if (biometricEnabled) experience = Experience.OwnerBiometric
            else { NotificationScheduler.update(getApplication(), true); experience = Experience.OwnerHub; refreshOwner() }
            else -> experience = Experience.RoleChoice
        }
    }

    // Owner links open the owner area; web links to a business open its detail page.
    fun handleDeepLink(uri: Uri?) {
        // The owner mode and seen onboarding are saved before the token check, so a later launch
        // goes to the owner path even if sign-in is still needed here.
        if (uri?.scheme == "zalrerio" && uri.host == "owner") {
            preferences.edit { putBoolean("onboarding_seen", true).putString("preferred_mode", "owner") }
            if (tokenStore.read() == null) experience = Experience.OwnerWelcome else if (biometricEnabled) experience = Experience.OwnerBiometric else {
                // A notification id is only marked read once the owner is past sign-in and the
                // biometric gate; non-numeric ids are ignored.
                uri.getQueryParameter("notification")?.toLongOrNull()?.let(::markOwnerNotificationRead)
                // A first path segment of "activation" opens the subscription screen instead of
                // the hub; both then refresh owner data.
                experience = if (uri.pathSegments.firstOrNull() == "activation") Experience.OwnerSubscription else Experience.OwnerHub; refreshOwner()
            }
            return
        }
        // Only the host is matched here, not the scheme; links with fewer than two path segments
        // or another first segment are ignored.
        if (uri?.host == "localguide.example") {
            val segments = uri.pathSegments
            if (segments.size >= 2 && segments[0] == "attivita") {
                preferences.edit { putBoolean("onboarding_seen", true).putString("preferred_mode", "visitor") }
                experience = Experience.Visitor
                showBusiness(segments[1])
            }
        }
    }

    fun nextOnboarding() {
        // No-op unless onboarding is showing.
        val page = (experience as? Experience.Onboarding)?.page ?: return
        // Onboarding has pages 0 to 2; moving on from page 2 finishes it.
        if (page < 2) experience = Experience.Onboarding(page + 1) else completeOnboarding()
    }

    fun previousOnboarding() {
        val page = (experience as? Experience.Onboarding)?.page ?: return
        if (page > 0) experience = Experience.Onboarding(page - 1)
    }

    fun completeOnboarding() {
        preferences.edit { putBoolean("onboarding_seen", true) }
        experience = Experience.RoleChoice
    }

    fun showRoleChoice() { experience = Experience.RoleChoice }

    fun chooseVisitor() {
        preferences.edit { putString("preferred_mode", "visitor") }
        experience = Experience.Visitor
        // The catalog is fetched only if it has not been loaded yet.
        if (discover.catalog == null) refresh()
        refreshCustomer(silent = true)
    }

    fun chooseOwner() {
        preferences.edit { putString("preferred_mode", "owner") }
        if (tokenStore.read() == null) experience = Experience.OwnerWelcome
        else if (biometricEnabled) experience = Experience.OwnerBiometric
        else { experience = Experience.OwnerHub; refreshOwner() }
    }

    fun showCustomerWelcome() {
        customer = customer.copy(error = null, message = null)
        experience = if (tokenStore.read() == null) Experience.CustomerWelcome else Experience.CustomerAccount
        if (tokenStore.read() != null) refreshCustomer()
    }

    fun showCustomerLogin() { customer = customer.copy(error = null, message = null); experience = Experience.CustomerLogin }
    fun showCustomerRegister() { customer = customer.copy(error = null, message = null); experience = Experience.CustomerRegister }
    fun closeCustomerAccount() { customer = customer.copy(error = null, message = null); experience = Experience.Visitor }

    fun registerCustomer(email: String, password: String, confirmation: String) {
        // Ignores repeat taps while a registration request is running.
        if (customer.loading) return
        customer = customer.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { api.registerCustomer(email, password, confirmation) } }
                .onSuccess { result -> customer = customer.copy(loading = false, message = result.message); experience = Experience.VerifyEmail(result.email, true) }
                .onFailure { error -> customer = customer.copy(loading = false, error = readableOwnerError(error)) }
        }
    }

}
