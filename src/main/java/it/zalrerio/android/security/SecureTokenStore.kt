package it.zalrerio.android.security

import android.content.Context
import androidx.core.content.edit

/**
 * Keeps the session token in app-private storage, which no other app can read.
 */
class SecureTokenStore(context: Context) {
    private val preferences = context.getSharedPreferences("zalrerio_session", Context.MODE_PRIVATE)

    fun read(): String? = preferences.getString("token", null)

    fun save(token: String) = preferences.edit { putString("token", token) }

    fun clear() = preferences.edit { remove("token") }
}
