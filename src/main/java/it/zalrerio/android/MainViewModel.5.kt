package it.zalrerio.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.zalrerio.android.data.OfferDraft
import it.zalrerio.android.data.ZalreRioApi
import it.zalrerio.android.data.OpeningHourDraft
import it.zalrerio.android.data.OwnerNotification
import it.zalrerio.android.data.SpecialHourDraft
import it.zalrerio.android.security.SecureTokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows one section of the MainViewModel class: the owner notification,
// owner content and owner dashboard actions, with their background work.
// Members used here but declared in other sections of the class:
//   private var experience: Experience
//   var owner: OwnerUiState
//   var ownerContent: OwnerContentUiState
//   var ownerNotifications: OwnerNotificationUiState
//   fun refreshOwner()
//   fun startBusinessWizard()
//   private fun mutateOwnerContent(message: String, operation: (String) -> OwnerContent)
//   private fun ownerContentFailure(error: Throwable)
//   fun readableOwnerError(error: Throwable): String
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ZalreRioApi()
    private val tokenStore = SecureTokenStore(application)

    fun toggleBusinessPublished() {
        // A null message means no success text is shown after the toggle.
        mutateOwnerDashboard(null) { api.toggleOwnerBusinessPublished(it) }
    }

    fun refreshOwnerNotifications() {
        val token = tokenStore.read() ?: return
        // A refresh already in flight makes this call a no-op, so the feed is never fetched twice
        // at once.
        if (ownerNotifications.loading) return
        ownerNotifications = ownerNotifications.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { api.ownerNotifications(token) } }
                .onSuccess { feed ->
                    ownerNotifications = OwnerNotificationUiState(
                        notifications = feed.notifications,
                        unreadCount = feed.unreadCount
                    )
                    // The dashboard badge is kept in step with the feed, but only when a dashboard
                    // is already loaded.
                    owner.dashboard?.let { owner = owner.copy(dashboard = it.copy(unreadCount = feed.unreadCount)) }
                }
                .onFailure { ownerNotifications = ownerNotifications.copy(loading = false, error = readableOwnerError(it)) }
        }
    }

    fun openOwnerNotification(notification: OwnerNotification) {
        // The notification is marked read before navigating, whatever its action.
        markOwnerNotificationRead(notification.id)
        when (notification.action) {
            "activation" -> experience = Experience.OwnerSubscription
            "edit_business" -> startBusinessWizard()
            else -> experience = Experience.OwnerHub
        }
    }

    private fun markOwnerNotificationRead(id: Long) {
        val token = tokenStore.read() ?: return
        // Mark it read locally right away; the server's unread count replaces it afterwards.
        if (ownerNotifications.notifications.any { it.id == id && !it.read }) {
            ownerNotifications = ownerNotifications.copy(
                notifications = ownerNotifications.notifications.map { if (it.id == id) it.copy(read = true) else it },
                unreadCount = (ownerNotifications.unreadCount - 1).coerceAtLeast(0)
            )
        }
        // The request is sent even when the item was already read locally; a failure is ignored
        // and the local read mark stays.
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { api.markOwnerNotificationRead(token, id) } }
                .onSuccess { unread ->
                    ownerNotifications = ownerNotifications.copy(unreadCount = unread)
                    owner.dashboard?.let { owner = owner.copy(dashboard = it.copy(unreadCount = unread)) }
                }
        }
    }

    private fun mutateOwnerDashboard(message: String?, operation: (String) -> Unit) {
        // Without a stored token the owner is sent to the welcome screen and nothing is requested.
        val token = tokenStore.read() ?: run { experience = Experience.OwnerWelcome; return }
        // Only one dashboard change runs at a time; a call made while one is loading is dropped,
        // not queued.
        if (owner.loading) return
        owner = owner.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { operation(token) } }
                .onSuccess {
                    // On success, refreshOwner reloads the dashboard so it shows the server's
                    // state after the change.
                    owner = owner.copy(loading = false, message = message)
                    refreshOwner()
                }
                .onFailure { owner = owner.copy(loading = false, error = readableOwnerError(it)) }
        }
    }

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

    fun closeOwnerContent() {
        ownerContent = ownerContent.copy(message = null, error = null)
        experience = Experience.OwnerHub
        refreshOwner()
    }

    fun clearOwnerContentMessage() {
        ownerContent = ownerContent.copy(message = null, error = null)
    }

    fun refreshOwnerContent() {
        val token = tokenStore.read() ?: run { experience = Experience.OwnerWelcome; return }
        // Unlike the notifications refresh, this has no in-flight guard, and a previous error is
        // left in place.
        ownerContent = ownerContent.copy(loading = true, message = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { api.ownerContent(token) } }
                .onSuccess { ownerContent = ownerContent.copy(loading = false, content = it) }
                .onFailure { ownerContentFailure(it) }
        }
    }

    fun saveOwnerHours(periods: List<OpeningHourDraft>) {
        mutateOwnerContent("Orari aggiornati.") { api.saveOwnerHours(it, periods) }
    }

    fun saveOwnerSchedule(periods: List<OpeningHourDraft>, specials: List<SpecialHourDraft>) {
        mutateOwnerContent("Orari aggiornati.") {
            // The two saves run in order with the same token; if the special hours fail, the
            // regular hours are already saved.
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
        // 5242880 bytes is 5 × 1024 × 1024, the 5 MB limit; an oversize file is rejected before
        // any request is made.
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
        // A new offer (no id) needs a photo; an existing one can be saved without new bytes.
        if (draft.id == null && draft.imageBytes == null) {
            ownerContent = ownerContent.copy(message = "Scegli una foto per la nuova offerta.")
            return
        }
        // Missing bytes count as 0 here, so only a photo that is present is size-checked.
        if ((draft.imageBytes?.size ?: 0) > 5242880) {
            ownerContent = ownerContent.copy(message = "La foto dell’offerta supera il limite di 5 MB.")
            return
        }
        mutateOwnerContent("Offerta salvata.") { api.saveOwnerOffer(it, draft) }
    }

}
