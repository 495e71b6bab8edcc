/*
 * Persists the access and refresh tokens in the "session" preferences DataStore and mirrors them
 * into TokenHolder for readers that cannot suspend. Each write edits the store first and then sets
 * the holder. loadIntoHolder copies the stored values into the holder, which otherwise stays null
 * after a process restart.
 */
package com.obvibex.android.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

class SessionPrefs(private val context: Context) {
    private val accessKey = stringPreferencesKey("access")
    private val refreshKey = stringPreferencesKey("refresh")

    // True only when a non-blank access token is stored; the refresh token is not checked.
    val isLoggedInFlow: Flow<Boolean> = context.sessionDataStore.data.map { prefs ->
        !prefs[accessKey].isNullOrBlank()
    }

    suspend fun loadIntoHolder() {
        // Takes one snapshot via first(), so later store changes do not reach the holder from
        // here.
        val prefs = context.sessionDataStore.data.first()
        TokenHolder.accessToken = prefs[accessKey]
        TokenHolder.refreshToken = prefs[refreshKey]
    }

    suspend fun saveTokens(access: String, refresh: String) {
        context.sessionDataStore.edit { prefs ->
            prefs[accessKey] = access
            prefs[refreshKey] = refresh
        }
        // Reached only after the edit completes, so a failed write leaves the holder unchanged.
        TokenHolder.accessToken = access
        TokenHolder.refreshToken = refresh
    }

    suspend fun clear() {
        context.sessionDataStore.edit { it.clear() }
        TokenHolder.accessToken = null
        TokenHolder.refreshToken = null
    }
}
