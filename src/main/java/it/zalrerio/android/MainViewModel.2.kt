package it.zalrerio.android

import android.app.Application
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.zalrerio.android.data.ApiException
import it.zalrerio.android.security.SecureTokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Customer actions: login, password reset, session refresh, logout and account deletion.
class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val preferences: SharedPreferences
    private val tokenStore: SecureTokenStore

    fun loginCustomer(email: String, password: String) {
        // Ignores repeated taps while a request is running.
        if (customer.loading) return
        customer = customer.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { performLogin(email, password) }
            }.onSuccess { (login, state) ->
                tokenStore.save(login.token)
                preferences.edit { putString("preferred_mode", "visitor") }
                applyCustomerState(state)
                // Replaces the whole state, which resets loading, error and message.
                customer = CustomerUiState(state)
                setExperience(Experience.CustomerAccount)
            }.onFailure {
                customer = customer.copy(loading = false, error = readableOwnerError(it))
            }
        }
    }

    fun requestCustomerPasswordReset(email: String) {
        // A blank email reports an error. A request already in progress is ignored without one.
        if (customer.loading || email.isBlank()) {
            if (email.isBlank()) customer = customer.copy(error = "Inserisci prima la tua email.")
            return
        }
        customer = customer.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { requestPasswordReset(email) } }
                .onSuccess { message -> customer = customer.copy(loading = false, message = message) }
                .onFailure { error -> customer = customer.copy(loading = false, error = readableOwnerError(error)) }
        }
    }

    fun refreshCustomer(silent: Boolean = false) {
        // With no stored token there is nothing to refresh.
        val appToken = tokenStore.read() ?: return
        if (customer.loading) return
        // A silent refresh leaves loading false, so it never blocks other actions or shows a
        // spinner.
        if (!silent) customer = customer.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { fetchCustomer(appToken) } }
                .onSuccess { state ->
                    applyCustomerState(state)
                    customer = CustomerUiState(state)
                }
                .onFailure { error ->
                    when {
                        // A 401 ends the local session even on a silent refresh. Other errors are
                        // shown only when the refresh was not silent.
                        error is ApiException && error.statusCode == 401 -> clearCustomerSession()
                        !silent -> customer = customer.copy(loading = false, error = readableOwnerError(error))
                    }
                }
        }
    }

    fun logoutCustomer() {
        val appToken = tokenStore.read()
        // The token is read before the session is cleared so the server logout can still use it.
        // The server call's result is ignored, so local logout never waits on or fails with the
        // network.
        clearCustomerSession()
        setExperience(Experience.Visitor)
        appToken?.let {
            viewModelScope.launch {
                runCatching { withContext(Dispatchers.IO) { performLogout(getApplication(), it) } }
            }
        }
    }

    fun requestCustomerDeletion() {
        val appToken = tokenStore.read() ?: return
        if (customer.loading) return
        customer = customer.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { requestDeletion(appToken) } }
                .onSuccess { message -> customer = customer.copy(loading = false, message = message) }
                .onFailure { error -> customer = customer.copy(loading = false, error = readableOwnerError(error)) }
        }
    }

}
