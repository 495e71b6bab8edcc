/*
 * Builds the one view model the app uses, passing it the Application; a request for any class that
 * AppViewModel cannot be assigned to fails.
 */
package com.obvibex.android.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

@Suppress("UNCHECKED_CAST")
class AppViewModelFactory(private val app: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This passes for AppViewModel or any supertype of it; any other class throws
        // IllegalArgumentException.
        require(modelClass.isAssignableFrom(AppViewModel::class.java)) { "Unknown ViewModel ${modelClass}" }
        return AppViewModel(app) as T
    }
}
