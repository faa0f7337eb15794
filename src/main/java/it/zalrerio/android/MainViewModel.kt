/*
 * Holds all the app's screen state as Compose state and turns user actions into shared-preference
 * writes, secure-token reads and API calls. Most actions follow one path: guard on a loading flag
 * or a missing token, mark the matching state as loading, run the API call on Dispatchers.IO
 * inside viewModelScope, then write either the result or a readable Italian error back through
 * copy(). A single stored token serves both customer and owner sessions, and a 401 reply clears
 * it. refresh() runs at construction to load the city catalogue, and finishSplash() then picks the
 * first Experience from the saved onboarding flag, preferred mode, token and biometric setting.
 */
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
import it.zalrerio.android.data.ApiException
import it.zalrerio.android.data.BusinessDraft
import it.zalrerio.android.data.BusinessFilters
import it.zalrerio.android.data.City
import it.zalrerio.android.data.CustomerState
import it.zalrerio.android.data.MenuDraft
import it.zalrerio.android.data.MenuItemDraft
import it.zalrerio.android.data.MenuSectionDraft
import it.zalrerio.android.data.OfferDraft
import it.zalrerio.android.data.OpeningHourDraft
import it.zalrerio.android.data.OwnerBusiness
import it.zalrerio.android.data.OwnerContent
import it.zalrerio.android.data.OwnerNotification
import it.zalrerio.android.data.SpecialHourDraft
import it.zalrerio.android.data.ZalreRioApi
import it.zalrerio.android.location.CityLocationResolver
import it.zalrerio.android.notifications.NotificationScheduler
import it.zalrerio.android.security.SecureTokenStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.text.Normalizer
import java.time.OffsetDateTime

/**
 * Extends AndroidViewModel so it holds the Application context needed by the preferences, the
 * token store and the location resolver. As a ViewModel, its state outlives configuration changes.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Tracks the latest home or business-list load. loadHome and loadBusinesses cancel it before
     * they start a new one, so a slower, older response cannot overwrite results for newer filters
     * or a newer city.
     */
    private var searchJob: Job? = null
    /**
     * Internal rather than private, so code elsewhere in this module can use the same client.
     */
    internal val api = ZalreRioApi(BuildConfig.API_BASE_URL)
    private val locationResolver = CityLocationResolver(application)
    /**
     * Single private preferences file. Keys used in this class: onboarding_seen, preferred_mode,
     * selected_city, favorite_businesses, pending_owner_email, owner_biometric_enabled and
     * rating_<slug>.
     */
    private val preferences = application.getSharedPreferences("zalrerio", Context.MODE_PRIVATE)
    /**
     * This class treats a non-null read() as signed in. Customer login and owner login both save
     * into it, and clearCustomerSession clears it for either kind of account.
     */
    private val tokenStore = SecureTokenStore(application)
    /**
     * Screens to return to when leaving the detail page or the city picker. Only
     * Screen.AllBusinesses is restored from them; any other origin sends the user back to
     * Screen.Discover.
     */
    private var detailOrigin: Screen = Screen.Discover
    private var cityPickerOrigin: Screen = Screen.Discover

    /**
     * Navigation inside the visitor experience. It is Compose state, so each assignment triggers
     * recomposition of readers.
     */
    var screen by mutableStateOf<Screen>(Screen.Discover)
        private set

    /**
     * Top-level flow. It stays on Splash until finishSplash decides where to go.
     */
    var experience by mutableStateOf<Experience>(Experience.Splash)
        private set

    /**
     * Catalogue, filters, search results and location status for the visitor screens. It is always
     * replaced with copy(), so each change is one state write.
     */
    var discover by mutableStateOf(DiscoverState())
        private set

    var detail by mutableStateOf(DetailState())
        private set

    /**
     * The setter is internal, not private, so code in this module outside the class can replace
     * the owner state.
     */
    var owner by mutableStateOf(OwnerUiState())
        internal set

    var ownerContent by mutableStateOf(OwnerContentUiState())
        private set

    var customer by mutableStateOf(CustomerUiState())
        private set

    var ownerNotifications by mutableStateOf(OwnerNotificationUiState())
        private set

    /**
     * Seeded from preferences so favourites show before any server refresh. toSet() copies the
     * returned set, because SharedPreferences callers must not modify the instance it returns.
     */
    var favoriteSlugs by mutableStateOf(
        preferences.getStringSet("favorite_businesses", emptySet())?.toSet() ?: emptySet()
    )
        private set

    /**
     * Not persisted. It starts empty and is filled from server state by applyCustomerState and by
     * toggleNotifications.
     */
    var notificationSlugs by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * Set after owner registration and cleared on owner login. It is stored in preferences, so it
     * survives a process restart.
     */
    var pendingOwnerEmail by mutableStateOf(preferences.getString("pending_owner_email", "").orEmpty())
        private set

    /**
     * Read once at construction and kept in sync with preferences by updateBiometricEnabled.
     */
    var biometricEnabled by mutableStateOf(preferences.getBoolean("owner_biometric_enabled", false))
        private set

    /**
     * The catalogue load starts as soon as the view model exists, while the splash is still
     * showing.
     */
    init { refresh() }

    /**
     * Decides the first screen after the splash. For example, a first run gives Onboarding(0).
     * Onboarding seen, mode "owner", a stored token and biometrics on gives OwnerBiometric.
     * Onboarding seen with no saved mode gives RoleChoice. Only the direct owner-hub branch turns
     * on the notification scheduler here.
     */
    fun finishSplash() {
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
        // Needs both the custom scheme and the owner host. It also records onboarding as seen and
        // owner as the preferred mode, so later cold starts take the owner path through
        // finishSplash.
        if (uri?.scheme == "zalrerio" && uri.host == "owner") {
            preferences.edit { putBoolean("onboarding_seen", true).putString("preferred_mode", "owner") }
            if (tokenStore.read() == null) experience = Experience.OwnerWelcome else if (biometricEnabled) experience = Experience.OwnerBiometric else {
                // A missing or non-numeric notification parameter is ignored. Marking happens only
                // on the unlocked branch, not when a login or biometric unlock is still required.
                uri.getQueryParameter("notification")?.toLongOrNull()?.let(::markOwnerNotificationRead)
                // An "activation" first path segment opens the subscription screen; any other path
                // opens the hub. Both then reload the dashboard.
                experience = if (uri.pathSegments.firstOrNull() == "activation") Experience.OwnerSubscription else Experience.OwnerHub; refreshOwner()
            }
            return
        }
        // Web links only act when the path has at least two segments and the first is "attivita".
        // The second segment is used as the business slug, and the app switches to visitor mode
        // before opening it.
        if (uri?.host == "localguide.example") {
            val segments = uri.pathSegments
            if (segments.size >= 2 && segments[0] == "attivita") {
                preferences.edit { putBoolean("onboarding_seen", true).putString("preferred_mode", "visitor") }
                experience = Experience.Visitor
                showBusiness(segments[1])
            }
        }
    }

    /**
     * Onboarding has pages 0 to 2. "Next" on page 2 finishes onboarding instead of advancing.
     * Calls made outside onboarding are ignored.
     */
    fun nextOnboarding() {
        val page = (experience as? Experience.Onboarding)?.page ?: return
        if (page < 2) experience = Experience.Onboarding(page + 1) else completeOnboarding()
    }

    /**
     * Does nothing on page 0 or outside onboarding.
     */
    fun previousOnboarding() {
        val page = (experience as? Experience.Onboarding)?.page ?: return
        if (page > 0) experience = Experience.Onboarding(page - 1)
    }

    fun completeOnboarding() {
        preferences.edit { putBoolean("onboarding_seen", true) }
        experience = Experience.RoleChoice
    }

    fun showRoleChoice() { experience = Experience.RoleChoice }

    /**
     * Reloads the catalogue only if it never loaded. The silent customer refresh updates
     * favourites without a spinner or error text, and does nothing without a token.
     */
    fun chooseVisitor() {
        preferences.edit { putString("preferred_mode", "visitor") }
        experience = Experience.Visitor
        if (discover.catalog == null) refresh()
        refreshCustomer(silent = true)
    }

    fun chooseOwner() {
        preferences.edit { putString("preferred_mode", "owner") }
        if (tokenStore.read() == null) experience = Experience.OwnerWelcome
        else if (biometricEnabled) experience = Experience.OwnerBiometric
        else { experience = Experience.OwnerHub; refreshOwner() }
    }

    /**
     * A stored token skips the welcome screen and goes straight to the account, reloaded with a
     * visible loading state.
     */
    fun showCustomerWelcome() {
        customer = customer.copy(error = null, message = null)
        experience = if (tokenStore.read() == null) Experience.CustomerWelcome else Experience.CustomerAccount
        if (tokenStore.read() != null) refreshCustomer()
    }

    fun showCustomerLogin() { customer = customer.copy(error = null, message = null); experience = Experience.CustomerLogin }
    fun showCustomerRegister() { customer = customer.copy(error = null, message = null); experience = Experience.CustomerRegister }
    fun closeCustomerAccount() { customer = customer.copy(error = null, message = null); experience = Experience.Visitor }

    /**
     * The loading guard drops repeat taps while a request is running. On success it moves to email
     * verification with true as the second argument, which registerOwner leaves out.
     */
    fun registerCustomer(email: String, password: String, confirmation: String) {
        if (customer.loading) return
        customer = customer.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { api.registerCustomer(email, password, confirmation) } }
                .onSuccess { result -> customer = customer.copy(loading = false, message = result.message); experience = Experience.VerifyEmail(result.email, true) }
                .onFailure { error -> customer = customer.copy(loading = false, error = readableOwnerError(error)) }
        }
    }

    // Customer actions: login, password reset, session refresh, logout and account deletion.
    fun loginCustomer(email: String, password: String) {
        // The IO block returns a login result and a customer state, destructured in onSuccess. The
        // token is saved before the state is applied. CustomerUiState(state) replaces the whole
        // customer state rather than copying it, which drops the earlier loading and error values.
        if (customer.loading) return
        customer = customer.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { performLogin(email, password) }
            }.onSuccess { (login, state) ->
                tokenStore.save(login.token)
                preferences.edit { putString("preferred_mode", "visitor") }
                applyCustomerState(state)
                customer = CustomerUiState(state)
                experience = Experience.CustomerAccount
            }.onFailure {
                customer = customer.copy(loading = false, error = readableOwnerError(it))
            }
        }
    }

    fun requestCustomerPasswordReset(email: String) {
        // A blank email sets an error and sends no request. A non-blank email while a request is
        // already loading returns without any feedback.
        if (customer.loading || email.isBlank()) {
            if (email.isBlank()) customer = customer.copy(error = "Inserisci prima la tua email.")
            return
        }
        customer = customer.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { RequestCustomerPasswordResetCall(this@MainViewModel, email)() } }
                .onSuccess { message -> customer = customer.copy(loading = false, message = message) }
                .onFailure { error -> customer = customer.copy(loading = false, error = readableOwnerError(error)) }
        }
    }

    /**
     * Without a token it does nothing. silent skips the loading flag and hides ordinary errors,
     * but a 401 always clears the local session. The loading guard applies in both modes, so a
     * silent refresh is dropped while another customer request runs.
     */
    fun refreshCustomer(silent: Boolean = false) {
        val appToken = tokenStore.read() ?: return
        if (customer.loading) return
        if (!silent) customer = customer.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { RefreshCustomerCall(this@MainViewModel, appToken)() } }
                .onSuccess { state ->
                    applyCustomerState(state)
                    customer = CustomerUiState(state)
                }
                .onFailure { error ->
                    when {
                        error is ApiException && error.statusCode == 401 -> clearCustomerSession()
                        !silent -> customer = customer.copy(loading = false, error = readableOwnerError(error))
                    }
                }
        }
    }

    /**
     * The token is read before the local session is cleared, so the server call can still send it.
     * The UI is signed out at once, whether or not the network call succeeds, and runCatching
     * discards its result.
     */
    fun logoutCustomer() {
        val appToken = tokenStore.read()
        clearCustomerSession()
        experience = Experience.Visitor
        appToken?.let {
            viewModelScope.launch {
                // The argument makes this resolve to a logoutCustomer that takes the token, not to
                // this no-argument method.
                runCatching { withContext(Dispatchers.IO) { logoutCustomer(it) } }
            }
        }
    }

    /**
     * Shows the server's reply as a message. The local session is kept.
     */
    fun requestCustomerDeletion() {
        val appToken = tokenStore.read() ?: return
        if (customer.loading) return
        customer = customer.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { RequestCustomerDeletionCall(this@MainViewModel, appToken)() } }
                .onSuccess { message -> customer = customer.copy(loading = false, message = message) }
                .onFailure { error -> customer = customer.copy(loading = false, error = readableOwnerError(error)) }
        }
    }

    // Customer session changes, owner sign-in and registration, password reset and biometric locking.
    private fun applyCustomerState(state: CustomerState) {
        // Derives both slug sets from the server favourites. For example, a favourite with
        // notifications on and b with them off give favoriteSlugs {a, b} and notificationSlugs
        // {a}. Only favourites are persisted. The scheduler gets true when any notification is on
        // or the account role is "owner".
        favoriteSlugs = state.favorites.map { it.business.slug }.toSet()
        notificationSlugs = state.favorites
            .filter { it.notificationsEnabled }
            .map { it.business.slug }
            .toSet()
        preferences.edit().putStringSet("favorite_businesses", favoriteSlugs).apply()
        NotificationScheduler.update(getApplication(), notificationSlugs.isNotEmpty() || state.account.role == "owner")
    }

    /**
     * Used by both customer and owner logout and on a customer 401, because both share the one
     * token. It also removes the persisted favourites and passes false to the scheduler.
     */
    private fun clearCustomerSession() {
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

    /**
     * Only stores the flag. Locking happens later, in lockOwnerForBiometrics.
     */
    fun updateBiometricEnabled(enabled: Boolean) {
        biometricEnabled = enabled
        preferences.edit().putBoolean("owner_biometric_enabled", enabled).apply()
    }

    /**
     * No biometric check happens here. It only moves to the hub when a token still exists, and
     * otherwise falls back to owner login.
     */
    fun unlockOwnerWithBiometric() {
        if (tokenStore.read() == null) {
            experience = Experience.OwnerLogin
            return
        }

        experience = Experience.OwnerHub
        refreshOwner()
    }

    /**
     * Locks only the owner screens listed below, including any wizard step. Visitor, customer and
     * login screens are left as they are, and nothing happens when biometrics are off or no token
     * is stored.
     */
    fun lockOwnerForBiometrics() {
        if (!biometricEnabled || tokenStore.read() == null) return
        val current = experience
        val shouldLock = current == Experience.OwnerHub ||
            current == Experience.OwnerHours ||
            current == Experience.OwnerImages ||
            current == Experience.OwnerOffers ||
            current == Experience.OwnerMenus ||
            current == Experience.OwnerAccount ||
            current == Experience.OwnerSubscription ||
            current == Experience.OwnerNotifications ||
            current is Experience.BusinessWizard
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
        owner = owner.copy(error = null)
        experience = Experience.OwnerHub
    }

    fun clearOwnerError() {
        if (owner.error != null) owner = owner.copy(error = null)
    }

    /**
     * Registration saves no token. It stores the email to verify and moves to the verification
     * screen.
     */
    fun registerOwner(email: String, password: String, passwordConfirmation: String) {
        if (owner.loading) return
        owner = owner.copy(loading = true, error = null)

        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    RegisterOwnerCall(this@MainViewModel, email, password, passwordConfirmation)()
                }
            }.onSuccess { result ->
                pendingOwnerEmail = result.email
                preferences.edit().putString("pending_owner_email", result.email).apply()
                owner = owner.copy(loading = false, message = result.message)
                experience = Experience.VerifyEmail(result.email)
            }.onFailure { error ->
                owner = owner.copy(loading = false, error = readableOwnerError(error))
            }
        }
    }

    /**
     * The owner login returns a token, a customer state and a dashboard. The customer state is
     * applied in every case, so favourites and the scheduler are updated even for owners.
     */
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
                // A plain customer account that signs in here is sent to the customer area in
                // visitor mode, and the owner state is reset.
                if (result.dashboard.account.role == "customer") {
                    owner = OwnerUiState()
                    preferences.edit().putString("preferred_mode", "visitor").apply()
                    experience = Experience.CustomerAccount
                } else {
                    owner = OwnerUiState(dashboard = result.dashboard)
                    // Keeps the notification badge in line with the count from the dashboard.
                    ownerNotifications = ownerNotifications.copy(unreadCount = result.dashboard.notificationUnreadCount)
                    NotificationScheduler.update(getApplication(), true)
                    experience = Experience.OwnerHub
                }
            }.onFailure { error ->
                owner = owner.copy(loading = false, error = readableOwnerError(error))
            }
        }
    }

    /**
     * Same rules as requestCustomerPasswordReset, but writes into the owner state.
     */
    fun requestPasswordReset(email: String) {
        if (owner.loading || email.isBlank()) {
            if (email.isBlank()) owner = owner.copy(error = "Inserisci prima la tua email.")
            return
        }

        owner = owner.copy(loading = true, error = null, message = null)

        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    RequestPasswordResetCall(this@MainViewModel, email)()
                }
            }.onSuccess { message ->
                owner = owner.copy(loading = false, message = message)
            }.onFailure { error ->
                owner = owner.copy(loading = false, error = readableOwnerError(error))
            }
        }
    }

/**
 * A missing token sends the user to the owner welcome screen. A 401 clears the token and shows a
 * session-expired message. Other failures keep the old dashboard and add a readable error.
 */
fun refreshOwner() {
val token = tokenStore.read()
if (token == null) {
experience = Experience.OwnerWelcome
return
}
owner = owner.copy(loading = true, error = null)
viewModelScope.launch {
runCatching {
withContext(Dispatchers.IO) {
api.ownerDashboard(token)
}
}.onSuccess { dashboard ->
if (dashboard.account.role == "customer") {
// A customer account is switched to visitor mode.
preferences.edit { putString("preferred_mode", "visitor") }
experience = Experience.Visitor
refreshCustomer()
return@onSuccess
}
owner = owner.copy(loading = false, dashboard = dashboard)
ownerNotifications = ownerNotifications.copy(unreadCount = dashboard.notificationUnreadCount)
NotificationScheduler.update(getApplication(), true)
}.onFailure { error ->
if (error is ApiException && error.statusCode == 401) {
tokenStore.clear()
owner = OwnerUiState(error = "La sessione è scaduta. Accedi di nuovo.")
experience = Experience.OwnerWelcome
} else {
owner = owner.copy(loading = false, error = readableOwnerError(error))
}
}
}
}
/**
 * Resets the owner, owner content and notification states as well as the shared session. The
 * server logout and device unregistration run one after the other in the background, and their
 * failures are ignored.
 */
fun logoutOwner() {
val token = tokenStore.read()
clearCustomerSession()
owner = OwnerUiState()
ownerContent = OwnerContentUiState()
ownerNotifications = OwnerNotificationUiState()
experience = Experience.OwnerWelcome
if (token != null) {
viewModelScope.launch {
runCatching {
withContext(Dispatchers.IO) {
api.logoutOwner(token)
api.unregisterOwnerDevice(token)
}
}
}
}
}
/**
 * An existing business is turned into an editable draft. With no business, a new draft is
 * prefilled with a city and the account email.
 */
fun startBusinessWizard() {
val business = owner.dashboard?.business
owner =
owner.copy(
draft = business?.toDraft() ?: run {
// Prefer the catalog's default city, otherwise the first one.
val city = owner.dashboard?.catalog?.cities?.firstOrNull { it.isDefault }
?: owner.dashboard?.catalog?.cities?.firstOrNull()
// City choice, for example: cities [A, B] where only B is default gives B. If neither is default,
// A is used. With no catalogue the fields are empty strings.
BusinessDraft(
city = city?.slug.orEmpty(),
province = city?.province.orEmpty(),
postalCode = city?.postalCode.orEmpty(),
publicEmail = owner.dashboard?.account?.email.orEmpty(),
)
},
error = null
)
// The wizard always starts at step 0.
experience = Experience.BusinessWizard(0)
}
fun updateBusinessDraft(draft: BusinessDraft) {
owner = owner.copy(draft = draft, error = null)
}
/**
 * Clamps to the two wizard steps. For example, 5 becomes 1 and -1 becomes 0.
 */
fun setBusinessWizardStep(step: Int) {
experience = Experience.BusinessWizard(step.coerceIn(0, 1))
}
fun closeBusinessWizard() {
owner = owner.copy(error = null)
experience = Experience.OwnerHub
}
/**
 * owner.draft is read inside the IO block, so the draft sent is the one held when the block runs.
 * If no dashboard was loaded, updatedDashboard stays null.
 */
fun saveBusiness() {
val token = tokenStore.read() ?: run { experience = Experience.OwnerWelcome; return }
if (owner.loading) return
owner = owner.copy(loading = true, error = null)
viewModelScope.launch {
runCatching {
withContext(Dispatchers.IO) {
api.saveOwnerBusiness(token, owner.draft)
}
}.onSuccess { business ->
val updatedDashboard = owner.dashboard?.copy(business = business)
owner =
owner.copy(
loading = false,
dashboard = updatedDashboard,
message = if (business.status == "pending") {
"Attività registrata e già inviata alla revisione."
} else {
"Scheda aggiornata."
}
)
// Drops cached content. refreshOwnerContent fetches it again when a content screen opens.
ownerContent = OwnerContentUiState()
experience = Experience.OwnerHub
}.onFailure { error -> owner = owner.copy(loading = false, error = readableOwnerError(error)) }
}
}
/**
 * The operation returns nothing. mutateOwnerDashboard handles the message and the reload.
 */
fun submitBusinessForReview() = mutateOwnerDashboard("Scheda inviata alla revisione.") {
api.submitOwnerBusiness(it)
}
/**
 * Needs a token and no running owner request. The server's reply text becomes the message.
 */
fun requestAccountDeletion() {
val token = tokenStore.read() ?: return
if (owner.loading) return
owner = owner.copy(loading = true, error = null, message = null)
viewModelScope.launch {
runCatching {
withContext(Dispatchers.IO) {
api
.requestAccountDeletion(token)
}
}.onSuccess {
owner = owner.copy(loading = false, message = it)
}.onFailure { error ->
owner = owner.copy(loading = false, error = readableOwnerError(error))
}
}
}

    // Owner notification, owner content and owner dashboard actions, with their background work.
    fun toggleBusinessPublished() {
        // A null message shows the new state: "Scheda pubblicata." or "Scheda nascosta.".
        mutateOwnerDashboard(null) { api.toggleOwnerBusinessPublished(it) }
    }

    /**
     * The loading guard prevents overlapping fetches. The fresh state object clears loading and
     * error, and the dashboard's unread count is updated to match the feed.
     */
    fun refreshOwnerNotifications() {
        val token = tokenStore.read() ?: return
        if (ownerNotifications.loading) return
        ownerNotifications = ownerNotifications.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { api.ownerNotifications(token) } }
                .onSuccess { feed ->
                    ownerNotifications = OwnerNotificationUiState(
                        notifications = feed.notifications,
                        unreadCount = feed.unreadCount
                    )
                    owner.dashboard?.let { owner = owner.copy(dashboard = it.copy(notificationUnreadCount = feed.unreadCount)) }
                }
                .onFailure { ownerNotifications = ownerNotifications.copy(loading = false, error = readableOwnerError(it)) }
        }
    }

    /**
     * The notification is marked read first. An "activation" action opens the subscription screen,
     * "edit_business" opens the wizard, and any other action returns to the hub.
     */
    fun openOwnerNotification(notification: OwnerNotification) {
        markOwnerNotificationRead(notification.id)
        when (notification.action) {
            "activation" -> experience = Experience.OwnerSubscription
            "edit_business" -> startBusinessWizard()
            else -> experience = Experience.OwnerHub
        }
    }

    /**
     * Without a token nothing is marked, not even locally. If the server call fails, the local
     * change stays. For example, 3 unread become 2 at once, and the count the server returns then
     * replaces that value.
     */
    private fun markOwnerNotificationRead(id: Long) {
        val token = tokenStore.read() ?: return
        // Mark it read locally right away; the server's unread count replaces it afterwards.
        if (ownerNotifications.notifications.any { it.id == id && !it.read }) {
            ownerNotifications = ownerNotifications.copy(
                notifications = ownerNotifications.notifications.map { if (it.id == id) it.copy(read = true) else it },
                unreadCount = (ownerNotifications.unreadCount - 1).coerceAtLeast(0)
            )
        }
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { api.markOwnerNotificationRead(token, id) } }
                .onSuccess { unread ->
                    ownerNotifications = ownerNotifications.copy(unreadCount = unread)
                    owner.dashboard?.let { owner = owner.copy(dashboard = it.copy(notificationUnreadCount = unread)) }
                }
        }
    }

    /**
     * Shares the token and loading rules of mutateOwnerContent, but the operation returns nothing
     * and the result comes from reloading the dashboard.
     */
    private fun mutateOwnerDashboard(message: String?, operation: (String) -> Unit) {
        val token = tokenStore.read() ?: run { experience = Experience.OwnerWelcome; return }
        if (owner.loading) return
        owner = owner.copy(loading = true, error = null, message = null)
        // On success the dashboard is reloaded, so it shows the server's state after the change.
        viewModelScope.launch { mutateOwnerDashboardAndRefresh(operation, token, message) }
    }

    /**
     * Each content screen sets the experience before loading, so the screen shows while the
     * content fetch is running.
     */
    fun openOwnerHours() {
        experience = Experience.OwnerHours
        refreshOwnerContent()
    }

    fun openOwnerImages() {
        experience = Experience.OwnerImages
        refreshOwnerContent()
    }

    fun openOwnerOffers() {
        experience = Experience.OwnerOffers
        refreshOwnerContent()
    }

    fun openOwnerMenus() {
        experience = Experience.OwnerMenus
        refreshOwnerContent()
    }

    /**
     * Reloads the dashboard so the hub reflects changes made on the content screens.
     */
    fun closeOwnerContent() {
        ownerContent = ownerContent.copy(message = null, error = null)
        experience = Experience.OwnerHub
        refreshOwner()
    }

    fun clearOwnerContentMessage() {
        ownerContent = ownerContent.copy(message = null, error = null)
    }

    /**
     * Unlike mutateOwnerContent there is no loading guard, so repeated calls each start a fetch.
     */
    fun refreshOwnerContent() {
        val token = tokenStore.read() ?: run { experience = Experience.OwnerWelcome; return }
        ownerContent = ownerContent.copy(loading = true, message = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { api.ownerContent(token) } }
                .onSuccess { ownerContent = ownerContent.copy(loading = false, data = it) }
                .onFailure { ownerContentFailure(it) }
        }
    }

    fun saveOwnerHours(periods: List<OpeningHourDraft>) {
        mutateOwnerContent("Orari aggiornati.") { api.saveOwnerHours(it, periods) }
    }

    /**
     * The hours and special hours are saved one after the other. The lambda's last expression, the
     * special-hours result, becomes the new content. If the first call throws, the second never
     * runs and the failure path handles the error.
     */
    fun saveOwnerSchedule(periods: List<OpeningHourDraft>, specials: List<SpecialHourDraft>) {
        mutateOwnerContent("Orari aggiornati.") {
            api.saveOwnerHours(it, periods)
            api.saveOwnerSpecialHours(it, specials)
        }
    }

    fun uploadOwnerImage(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        kind: String,
        altText: String,
        caption: String,
        focalX: Int,
        focalY: Int,
        cropZoom: Int
    ) {
        // Client-side limit of 5 × 1024 × 1024 bytes. The notice goes into message, not error, and
        // nothing is uploaded.
        if (bytes.size > 5242880) {
            ownerContent = ownerContent.copy(
                message = "L’immagine supera il limite di 5 MB."
            )
            return
        }
        mutateOwnerContent("Immagine caricata.") {
            api.uploadOwnerImage(it, bytes, fileName, mimeType, kind, altText, caption, focalX, focalY, cropZoom)
        }
    }

    fun deleteOwnerImage(id: Long) {
        mutateOwnerContent("Immagine eliminata.") { api.deleteOwnerImage(it, id) }
    }

    fun saveOwnerOffer(draft: OfferDraft) {
        // A new offer (id null) needs a photo. An edit may leave imageBytes null.
        if (draft.id == null && draft.imageBytes == null) {
            ownerContent = ownerContent.copy(message = "Scegli una foto per la nuova offerta.")
            return
        }
        // Same 5 MB byte limit as the images; a null image counts as size 0.
        if ((draft.imageBytes?.size ?: 0) > 5242880) {
            ownerContent = ownerContent.copy(message = "La foto dell’offerta supera il limite di 5 MB.")
            return
        }
        mutateOwnerContent("Offerta salvata.") { api.saveOwnerOffer(it, draft) }
    }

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

    /**
     * On success the whole state is rebuilt from the returned content and the fixed message, which
     * also clears loading and error. A missing token sends the user to the owner welcome screen.
     */
    private fun mutateOwnerContent(message: String, operation: (String) -> OwnerContent) {
        val token = tokenStore.read() ?: run {
            experience = Experience.OwnerWelcome
            return
        }
        if (ownerContent.loading) return
        ownerContent = ownerContent.copy(error = null, loading = true, message = null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { operation(token) }
            }.onSuccess { content ->
                ownerContent = OwnerContentUiState(data = content, message = message)
            }.onFailure { failure ->
                ownerContentFailure(failure)
            }
        }
    }

    /**
     * Shared failure handler for content loads and changes. Any other error keeps the current data
     * and adds a readable error.
     */
    private fun ownerContentFailure(error: Throwable) {
        // An expired session sends the owner back to the welcome screen.
        if (error is ApiException && error.statusCode == 401) {
            tokenStore.clear()
            owner = OwnerUiState(error = "La sessione è scaduta. Accedi di nuovo.")
            ownerContent = OwnerContentUiState()
            experience = Experience.OwnerWelcome
            return
        }
        ownerContent = ownerContent.copy(loading = false, error = readableOwnerError(error))
    }

    /**
     * Loads the catalogue and then the home page. For example, if the previous city is no longer
     * offered but the saved one still is, the saved slug is chosen. If neither is offered, the
     * city picker opens.
     */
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
                    // loading stays true when a city is chosen, because loadHome follows and will
                    // clear it.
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
            // Runs after either branch. A city selected before a failed catalogue fetch still
            // triggers a home load.
            if (discover.selectedCity != null) loadHome()
        }
    }

    fun updateQuery(value: String) {
        discover = discover.copy(query = value)
    }

    /**
     * Always switches to the full list and loads with the current filters.
     */
    fun submitSearch() {
        // Clears the end-of-list flag before the new search.
        discover = discover.copy(endReached = false)
        screen = Screen.AllBusinesses
        loadBusinesses()
    }

    /**
     * An unknown slug, or a missing catalogue, is ignored. Otherwise the choice is persisted, the
     * query and location fields are reset, and the home page is loaded for the new city.
     */
    fun chooseCity(slug: String) {
        val city = discover.catalog?.cities?.firstOrNull { it.slug == slug } ?: return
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

    /**
     * detect() runs in viewModelScope without a switch to IO. With no catalogue, the city list is
     * empty, so no city can match.
     */
    fun detectCurrentCity() {
        if (discover.locating) return
        discover = discover.copy(locating = true, locationMessage = null)
        viewModelScope.launch {
            runCatching { locationResolver.detect() }
                .onSuccess { detected ->
                    val cities = discover.catalog?.cities ?: emptyList()
                    // Matches on normalised names. A match goes through chooseCity, and no match
                    // shows a message naming the detected place.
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

    /**
     * Reports the denial through the error field and clears loading.
     */
    fun locationPermissionDenied() {
        discover = discover.copy(
            loading = false,
            error = "Posizione non autorizzata. Puoi scegliere la città qui sotto.",
        )
    }

    /**
     * The origin is recorded only when the picker is not already open, so reopening it keeps the
     * real screen to return to.
     */
    fun openCityPicker() {
        if (screen != Screen.CityPicker) cityPickerOrigin = screen
        discover = discover.copy(error = null)
        screen = Screen.CityPicker
    }

    /**
     * Ignored until a city is selected, so the picker cannot be left without a choice.
     */
    fun closeCityPicker() {
        if (discover.selectedCity != null) {
            screen = if (cityPickerOrigin == Screen.AllBusinesses) Screen.AllBusinesses else Screen.Discover
        }
    }

    fun showAllBusinesses() {
        discover = discover.copy(favoritesOnly = false)
        screen = Screen.AllBusinesses
        loadBusinesses()
    }

    /**
     * Without a token the customer welcome opens instead. loadBusinesses is not called here, so
     * the list keeps what discover already holds.
     */
    fun showFavorites() {
        if (tokenStore.read() == null) {
            showCustomerWelcome()
            return
        }
        discover = discover.copy(favoritesOnly = true)
        screen = Screen.AllBusinesses
    }

    /**
     * Resets the query and every other filter, so only the chosen category applies.
     */
    fun exploreCategory(slug: String) {
        discover = discover.copy(
            query = "",
            selectedCategory = slug,
            openNow = false,
            withOffer = false,
            favoritesOnly = false,
        )
        screen = Screen.AllBusinesses
        loadBusinesses()
    }

    /**
     * A null slug removes the category filter.
     */
    fun selectCategory(slug: String?) {
        discover = discover.copy(selectedCategory = slug)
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

    /**
     * The favourites filter is left unchanged here, unlike in backToDiscover.
     */
    fun clearFilters() {
        discover = discover.copy(query = "", selectedCategory = null, openNow = false, withOffer = false)
        loadBusinesses()
    }

    fun backToDiscover() {
        discover = discover.copy(
            query = "",
            selectedCategory = null,
            openNow = false,
            withOffer = false,
            favoritesOnly = false,
        )
        screen = Screen.Discover
        loadHome()
    }

    /**
     * The origin is kept when going from one detail page to another, so "back" returns to the list
     * the user started from. The detail state is reset to loading before the fetch.
     */
    fun showBusiness(slug: String) {
        if (screen !is Screen.Detail) detailOrigin = screen
        screen = Screen.Detail(slug)
        detail = DetailState(loading = true)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { fetchBusinessDetail(slug) } }
                .onSuccess { detail = DetailState(business = it) }
                .onFailure { detail = DetailState(loading = false, error = readableError(it)) }
        }
    }

    /**
     * Does nothing unless a detail page is showing.
     */
    fun retryDetail() {
        val currentScreen = screen as? Screen.Detail ?: return
        showBusiness(currentScreen.slug)
    }

    /**
     * The detail state is cleared so a later visit does not flash the old business.
     */
    fun backFromDetail() {
        screen = if (detailOrigin == Screen.AllBusinesses) Screen.AllBusinesses else Screen.Discover
        detail = DetailState()
    }

    /**
     * Without a token the customer welcome opens instead. showCustomerWelcome returns Unit, which
     * makes the return expression valid. keepNotifications is true only when adding a slug that
     * already has notifications; removing a favourite always sends false.
     */
    fun toggleFavorite(slug: String) {
        val token = tokenStore.read() ?: return showCustomerWelcome()
        val makeFavorite = slug !in favoriteSlugs
        val keepNotifications = makeFavorite && slug in notificationSlugs
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    setFavoriteOnServer(token, slug, makeFavorite, keepNotifications)
                }
            }.onSuccess { result ->
                favoriteSlugs = favoriteSlugs.toMutableSet().apply {
                    if (result.favorite) add(slug) else remove(slug)
                }.toSet()
                // Removing a favourite also drops its notifications locally.
                if (!result.favorite) notificationSlugs = notificationSlugs - slug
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
     * On success the slug is also added to favourites, whether notifications end up on or off.
     */
    fun toggleNotifications(slug: String, enabled: Boolean) {
        val token = tokenStore.read() ?: return showCustomerWelcome()
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    setNotificationsOnServer(token, slug, enabled)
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
     * A purely local value: 0 when the business was never rated on this device.
     */
    fun ratingFor(slug: String): Int = preferences.getInt("rating_$slug", 0)


    /**
     * Scores outside 1..5, or taps while a rating is being saved, are ignored. For example, 0 or 6
     * does nothing. Without a token the customer welcome opens.
     */
    fun rateBusiness(slug: String, score: Int) {
        val token = tokenStore.read() ?: run { showCustomerWelcome(); return }
        if (detail.ratingLoading || score !in 1..5) return
        detail = detail.copy(ratingLoading = true, ratingError = null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    api.rateBusiness(slug, score, token)
                }
            }.onSuccess { result ->
                preferences.edit().putInt("rating_$slug", result.score).apply()
                val business = detail.business
                // Only the rating average and count of the loaded business are replaced. If the
                // business is missing, it stays null.
                detail = detail.copy(ratingLoading = false, ratingError = null,
                    business = business?.copy(summary = business.summary.copy(
                        ratingAverage = result.average, ratingCount = result.count)))
            }.onFailure { error ->
                detail = detail.copy(ratingLoading = false, ratingError = readableError(error))
            }
        }
    }

    /**
     * Home shows only businesses open now, plus the city's offers. The two requests run one after
     * the other, so a failure in either fails the whole load. Because runCatching also catches the
     * cancellation raised by searchJob?.cancel(), the failure branch skips CancellationException
     * and leaves state to the newer load.
     */
    private fun loadHome() {
        val city = discover.selectedCity ?: return
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            discover = discover.copy(loading = true, error = null)
            runCatching {
                withContext(Dispatchers.IO) {
                    val businesses = api.businesses(
                        BusinessFilters(city = city, openNow = true)
                    )
                    val offers = api.offers(city = city)
                    businesses to offers
                }
            }.onSuccess { (businesses, offers) ->
                discover = discover.copy(
                    businesses = businesses.businesses, totalCount = businesses.count,
                    offers = offers.offers, offerCount = offers.count,
                    loading = false, updatedAt = OffsetDateTime.now().toString()
                )
            }.onFailure { error ->
                if (error is CancellationException) return@launch
                discover = discover.copy(
                    loading = false, error = readableError(error)
                )
            }
        }
    }

    private fun loadBusinesses() {
        if (discover.selectedCity == null) return
        searchJob?.cancel()
        // Uses the same cancellation rule as loadHome. A cancelled load writes nothing.
        searchJob = viewModelScope.launch {
            discover = discover.copy(loading = true, error = null)
            runCatching {
                withContext(Dispatchers.IO) {
                    api.businesses(filters())
                }
            }.onSuccess { page ->
                discover = discover.copy(
                    businesses = page.businesses, totalCount = page.count,
                    loading = false
                )
            }.onFailure { error ->
                if (error is CancellationException) return@launch
                discover = discover.copy(loading = false, error = readableError(error))
            }
        }
    }

    /**
     * Positional order: query, city, category, open now, with offer.
     */
    internal fun filters(): BusinessFilters = BusinessFilters(
        discover.query,
        discover.selectedCity,
        discover.selectedCategory,
        discover.openNow,
        discover.withOffer
    )

    /**
     * For IO errors the exception's own message is shown unless it is blank or starts with
     * "Impossibile contattare", in which case a generic connection message is used. Every other
     * error gets one fixed retry message.
     */
    private fun readableError(error: Throwable): String = when (error) {
        is IOException -> error.message?.takeIf { it.isNotBlank() && !it.startsWith("Impossibile contattare") }
            ?: "Non riesco a collegarmi a ZalreRio. Controlla la connessione e riprova."
        else -> "Qualcosa non ha funzionato. Riprova tra poco."
    }

    /**
     * Shows the server's message for API errors, with a fallback when it is blank. IO errors and
     * other errors map to fixed texts.
     */
    internal fun readableOwnerError(error: Throwable): String = when (error) {
        is ApiException -> error.message?.takeIf { it.isNotBlank() } ?: "Non è stato possibile completare l’operazione."
        is IOException -> "Non riesco a collegarmi a ZalreRio. Controlla la connessione e riprova."
        else -> "Qualcosa non ha funzionato. Riprova tra poco."
    }

    /**
     * The arguments are positional, so their order must match the BusinessDraft constructor.
     * Nested city and category objects are reduced to their slugs.
     */
    private fun OwnerBusiness.toDraft(): BusinessDraft = BusinessDraft(name, city.slug,
        category.slug, secondaryCategories.map { it.slug }, shortDescription, description, address, postalCode,
        province, phone, whatsapp, publicEmail, website, instagram, facebook, justEatUrl, deliverooUrl,
        priceRange, accessibility, indoorSeating, outdoorSeating, takeaway, externalDelivery, wifi,
        petsAllowed, breakfast, lunch, aperitif, dinner)

    companion object {
        // Returns the first city whose normalised name equals the detected one, or null if none
        // does. For example, "Comune di Forlì" becomes "forli" and matches a city named "Forlì".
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
