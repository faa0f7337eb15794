package it.zalrerio.android

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.zalrerio.android.data.ApiException
import it.zalrerio.android.data.BusinessDraft
import it.zalrerio.android.notifications.NotificationScheduler
import it.zalrerio.android.security.SecureTokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
private val preferences = application.getSharedPreferences("zalrerio_preferences", Context.MODE_PRIVATE)
private val tokenStore = SecureTokenStore(application)
fun refreshOwner() {
val token = tokenStore.read()
if (token == null) {
setExperience(Experience.OwnerWelcome)
return
}
// The previous dashboard stays visible while reloading.
setOwner(owner.copy(loading = true, error = null))
viewModelScope.launch {
runCatching {
withContext(Dispatchers.IO) {
val authApi = ensureActions(this@MainViewModel)
authApi.ownerDashboard(token)
}
}.onSuccess { dashboard ->
if (dashboard.account.role == "customer") {
// A customer account is switched to visitor mode.
preferences.edit { putString("preferred_mode", "visitor") }
setExperience(Experience.Visitor)
refreshCustomer()
return@onSuccess
}
setOwner(owner.copy(loading = false, dashboard = dashboard))
val unread = dashboard.notificationUnreadCount
setOwnerNotifications(ownerNotifications.copy(unreadCount = unread))
NotificationScheduler.update(getApplication(), true)
}.onFailure { error ->
if (error is ApiException && error.statusCode == 401) {
// A 401 means the stored token is no longer accepted, so it is dropped and owner state is replaced
// wholesale, discarding the cached dashboard.
tokenStore.clear()
setOwner(OwnerUiState(error = "La sessione è scaduta. Accedi di nuovo."))
setExperience(Experience.OwnerWelcome)
} else {
setOwner(owner.copy(loading = false, error = readableOwnerError(error)))
}
}
}
}
fun logoutOwner() {
// The token is captured first; local state resets at once, and the server calls below run
// afterwards with that token.
val token = tokenStore.read()
clearCustomerSession()
setOwner(OwnerUiState())
setOwnerContent(OwnerContentUiState())
setOwnerNotifications(OwnerNotificationUiState())
setExperience(Experience.OwnerWelcome)
if (token != null) {
viewModelScope.launch {
// Any failure is swallowed, so logout succeeds locally even offline. If logoutOwner throws, device
// unregistration is skipped.
runCatching {
withContext(Dispatchers.IO) {
val authApi = ensureActions(this@MainViewModel)
authApi.logoutOwner(token)
authApi.unregisterOwnerDevice(token)
}
}
}
}
}
fun startBusinessWizard() {
val business = owner.dashboard?.business
setOwner(
owner.copy(
draft = business?.toDraft() ?: run {
// Prefer the catalog's default city, otherwise the first one.
val city = owner.dashboard?.catalog?.cities?.firstOrNull { it.isDefault }
?: owner.dashboard?.catalog?.cities?.firstOrNull()
BusinessDraft(
city = city?.slug.orEmpty(),
province = city?.province.orEmpty(),
postalCode = city?.postalCode.orEmpty(),
notificationEmail = owner.dashboard?.account?.email.orEmpty(),
)
},
error = null
),
)
setExperience(Experience.BusinessWizard(0))
}
fun updateBusinessDraft(draft: BusinessDraft) {
setOwner(owner.copy(draft = draft, error = null))
}
fun setBusinessWizardStep(step: Int) {
// The wizard has only steps 0 and 1; out-of-range values clamp, e.g. 5 becomes 1 and -1 becomes 0.
setExperience(Experience.BusinessWizard(step.coerceIn(0, 1)))
}
fun closeBusinessWizard() {
setOwner(owner.copy(error = null))
setExperience(Experience.OwnerHub)
}
fun saveBusiness() {
val token = tokenStore.read() ?: run { setExperience(Experience.OwnerWelcome); return }
// Ignores repeat taps while a request is in flight.
if (owner.loading) return
setOwner(owner.copy(loading = true, error = null))
viewModelScope.launch {
runCatching {
withContext(Dispatchers.IO) {
// The draft is read when the IO block runs, not when saving started.
ensureActions(this@MainViewModel).saveOwnerBusiness(token, owner.draft)
}
}.onSuccess { business ->
val updatedDashboard = owner.dashboard?.copy(business = business)
setOwner(
owner.copy(
loading = false,
dashboard = updatedDashboard,
message = if (business.status == "pending") {
"Attività registrata e già inviata alla revisione."
} else {
"Scheda aggiornata."
}
),
)
setOwnerContent(OwnerContentUiState())
setExperience(Experience.OwnerHub)
}.onFailure { error -> setOwner(owner.copy(loading = false, error = readableOwnerError(error))) }
}
}
fun submitBusinessForReview() = mutateOwnerDashboard("Scheda inviata alla revisione.") {
submitOwnerBusiness(it)
}
fun requestAccountDeletion() {
// Without a token this returns silently, unlike saveBusiness, which redirects to the welcome
// screen.
val token = tokenStore.read() ?: return
if (owner.loading) return
setOwner(owner.copy(loading = true, error = null, message = null))
viewModelScope.launch {
runCatching {
withContext(Dispatchers.IO) {
ensureActions(this@MainViewModel)
.requestOwnerAccountDeletion(token)
}
}.onSuccess {
setOwner(owner.copy(loading = false, message = it))
}.onFailure { error ->
setOwner(owner.copy(loading = false, error = readableOwnerError(error)))
}
}
}
}
