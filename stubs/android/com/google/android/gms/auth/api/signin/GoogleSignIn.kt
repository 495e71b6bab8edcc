// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth, not served). A sign-in
// service is not rebuilt: the sign-in intent goes to the host, which answers with the chosen
// account's EXTRA_EMAIL (and EXTRA_DISPLAY_NAME), or with EXTRA_STATUS and no account. Nothing is verified.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_EMAIL = "email"
    const val EXTRA_DISPLAY_NAME = "displayName"
    const val EXTRA_STATUS = "status"

    /** Status of a sign-in that the user left. */
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val source = TaskCompletionSource<GoogleSignInAccount>()
        val email = data?.getStringExtra(EXTRA_EMAIL)
        if (email == null) {
            source.setException(ApiException(data?.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED) ?: SIGN_IN_CANCELLED))
        } else {
            source.setResult(GoogleSignInAccount(email, data.getStringExtra(EXTRA_DISPLAY_NAME)))
        }
        return source.task
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra("clientId", options.idTokenClientId)
}

/** The id token names the account as "email|displayName"; the backend stand-in reads it. */
class GoogleSignInAccount internal constructor(val email: String, val displayName: String?) {
    val idToken: String get() = "$email|${displayName.orEmpty()}"
}

class GoogleSignInOptions private constructor(val idTokenClientId: String?) {
    class Builder(@Suppress("UNUSED_PARAMETER") base: GoogleSignInOptions) {
        private var clientId: String? = null

        fun requestIdToken(serverClientId: String) = apply { clientId = serverClientId }

        fun requestEmail() = this

        fun build() = GoogleSignInOptions(clientId)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}
