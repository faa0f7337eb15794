package it.zalrerio.android

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.zalrerio.android.data.CustomerState
import it.zalrerio.android.notifications.NotificationScheduler
import it.zalrerio.android.security.SecureTokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This excerpt is one section of the view model class. It covers customer session
// changes, owner sign-in and registration, password reset and biometric locking.
// Members used here and declared elsewhere in the class:
//   var experience: Experience (private set)
//   var owner: OwnerUiState (internal set)
//   var customer: CustomerUiState (private set)
//   var ownerNotifications: OwnerNotificationUiState (private set)
//   var favoriteSlugs: Set<String> (private set)
//   var notificationSlugs: Set<String> (private set)
//   var pendingOwnerEmail: String (private set)
//   var biometricEnabled: Boolean (private set)
//   fun refreshOwner()
//   fun refreshOwnerNotifications()
//   fun readableOwnerError(error: Throwable): String
//   companion object
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("zalrerio", Context.MODE_PRIVATE)

    private val tokenStore = SecureTokenStore(application)

    /**
     * Favourites and their notification subset are rebuilt from the server state on every call.
     * For example, three favourites with one notifying give three favorite slugs and one
     * notification slug. Only favorite slugs are persisted.
     */
    private fun applyCustomerState(state: CustomerState) {
        favoriteSlugs = state.favorites.map { it.business.slug }.toSet()
        notificationSlugs = state.favorites
            .filter { it.notificationsEnabled }
            .map { it.business.slug }
            .toSet()
        preferences.edit().putStringSet("favorite_businesses", favoriteSlugs).apply()
        // Reminders stay scheduled for an owner account even when no favourite has notifications
        // enabled.
        NotificationScheduler.update(getApplication(), notificationSlugs.isNotEmpty() || state.account.role == "owner")
    }

    private fun clearCustomerSession() {
        // The token is removed first, so a later biometric unlock finds nothing and falls back to
        // the login screen.
        tokenStore.clear()
        customer = CustomerUiState()
        favoriteSlugs = emptySet()
        notificationSlugs = emptySet()
        preferences.edit().remove("favorite_businesses").apply()
        NotificationScheduler.update(getApplication(), false)
    }

    fun showOwnerWelcome() {
        owner = owner.copy(error = null, message = null)
        experience = Experience.OwnerWelcome
    }

    fun showOwnerLogin() {
        owner = owner.copy(error = null, message = null)
        experience = Experience.OwnerLogin
    }

    fun updateBiometricEnabled(enabled: Boolean) {
        biometricEnabled = enabled
        preferences.edit().putBoolean("owner_biometric_enabled", enabled).apply()
    }

    fun unlockOwnerWithBiometric() {
        // With no stored token there is no session to resume, so unlocking goes to the password
        // login.
        if (tokenStore.read() == null) {
            experience = Experience.OwnerLogin
            return
        }

        experience = Experience.OwnerHub
        refreshOwner()
    }

    fun lockOwnerForBiometrics() {
        // Locking only makes sense when biometrics are on and a token exists; otherwise unlocking
        // would just fall through to login.
        if (!biometricEnabled || tokenStore.read() == null) return
        val current = experience
        // Only owner screens lock. BusinessWizard carries data, so it is matched by type rather
        // than equality.
        val shouldLock = current == Experience.OwnerHub ||
            current == Experience.OwnerHours ||
            current == Experience.OwnerImages ||
            current == Experience.OwnerOffers ||
            current == Experience.OwnerMenus ||
            current == Experience.OwnerAccount ||
            current == Experience.OwnerSubscription ||
            current == Experience.OwnerNotifications ||
            current is Experience.BusinessWizard
        // Other screens, including customer and login screens, are left as they are.
        if (shouldLock) experience = Experience.OwnerBiometric
    }

    fun showOwnerRegister() {
        owner = owner.copy(error = null, message = null)
        experience = Experience.OwnerRegister
    }

    fun showOwnerAccount() {
        owner = owner.copy(error = null, message = null)
        experience = Experience.OwnerAccount
    }

    fun showOwnerSubscription() {
        owner = owner.copy(error = null, message = null)
        experience = Experience.OwnerSubscription
    }

    fun showOwnerNotifications() {
        ownerNotifications = ownerNotifications.copy(error = null)
        experience = Experience.OwnerNotifications
        refreshOwnerNotifications()
    }

    fun closeOwnerUtility() {
        // Unlike the show functions, this keeps any message and clears only the error.
        owner = owner.copy(error = null)
        experience = Experience.OwnerHub
    }

    fun clearOwnerError() {
        // An owner state that already has no error is left as the same object.
        if (owner.error != null) owner = owner.copy(error = null)
    }

    fun registerOwner(email: String, password: String, passwordConfirmation: String) {
        // Ignores repeat taps while a request runs; both outcomes reset loading.
        if (owner.loading) return
        owner = owner.copy(loading = true, error = null)

        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    registerOwnerRemote(email, password, passwordConfirmation)
                }
            }.onSuccess { result ->
                pendingOwnerEmail = result.email
                // The pending email is persisted as well as held in memory, and a successful login
                // removes it.
                preferences.edit().putString("pending_owner_email", result.email).apply()
                owner = owner.copy(loading = false, message = result.message)
                experience = Experience.VerifyEmail(result.email)
            }.onFailure { error ->
                owner = owner.copy(loading = false, error = readableOwnerError(error))
            }
        }
    }

    fun loginOwner(email: String, password: String) {
        if (owner.loading) return
        owner = owner.copy(loading = true, error = null)

        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    loginOwnerRemote(email, password)
                }
            }.onSuccess { result ->
                tokenStore.save(result.token)
                pendingOwnerEmail = ""
                preferences.edit().remove("pending_owner_email").apply()
                applyCustomerState(result.customer)
                customer = CustomerUiState(result.customer)
                // A customer account signing in through the owner form is sent to the customer
                // area and remembered as visitor mode.
                if (result.dashboard.account.role == "customer") {
                    owner = OwnerUiState()
                    preferences.edit().putString("preferred_mode", "visitor").apply()
                    experience = Experience.CustomerAccount
                } else {
                    // The owner state is rebuilt rather than copied, which drops the form's error
                    // and message.
                    owner = OwnerUiState(dashboard = result.dashboard)
                    ownerNotifications = ownerNotifications.copy(unreadCount = result.dashboard.notificationUnreadCount)
                    // Forced on for every non-customer role, whatever applyCustomerState decided.
                    NotificationScheduler.update(getApplication(), true)
                    experience = Experience.OwnerHub
                }
            }.onFailure { error ->
                owner = owner.copy(loading = false, error = readableOwnerError(error))
            }
        }
    }

    fun requestPasswordReset(email: String) {
        // A blank email always gets an error, even during loading. A busy request with a valid
        // email returns silently.
        if (owner.loading || email.isBlank()) {
            if (email.isBlank()) owner = owner.copy(error = "Inserisci prima la tua email.")
            return
        }

        owner = owner.copy(loading = true, error = null, message = null)

        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    requestPasswordResetRemote(email)
                }
            }.onSuccess { message ->
                owner = owner.copy(loading = false, message = message)
            }.onFailure { error ->
                owner = owner.copy(loading = false, error = readableOwnerError(error))
            }
        }
    }

}
