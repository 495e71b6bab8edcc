/*
 * Registers a self-managed phone account for ScamConnectionService and reports incoming calls to
 * telecom through it. Both methods rebuild the same handle from the service component and a fixed
 * id, so a reported call goes to the registered account. That account has to be registered before
 * addNewIncomingCall can use it. Exceptions from telecom are logged and not rethrown.
 */
package com.obvibex.android.telecom

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

import com.obvibex.android.ui.IncomingCallUi

private const val PHONE_ACCOUNT_ID = "scam_self_managed"
private const val TAG = "TelecomHelper"

object TelecomHelper {

    fun registerPhoneAccount(context: Context) {
        val app = context.applicationContext
        // If there is no telecom service, the method returns and does nothing.
        val tm = app.getSystemService(TelecomManager::class.java) ?: return
        val component = ComponentName(app, ScamConnectionService::class.java)
        val handle = PhoneAccountHandle(component, PHONE_ACCOUNT_ID)
        val account = PhoneAccount.builder(handle, "SCAM")
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .setSupportedUriSchemes(listOf("sip"))
            .build()
        try {
            tm.registerPhoneAccount(account)
        } catch (e: Exception) {
            Log.w(TAG, "registerPhoneAccount", e)
        }
    }

    fun reportIncomingCall(context: Context, inc: IncomingCallUi) {
        val app = context.applicationContext
        val tm = app.getSystemService(TelecomManager::class.java) ?: return
        val component = ComponentName(app, ScamConnectionService::class.java)
        val handle = PhoneAccountHandle(component, PHONE_ACCOUNT_ID)
        val extras = Bundle().apply {
            putString(CallTelecomExtras.CALL_ID, inc.callId)
            putString(CallTelecomExtras.CALLER_USER_ID, inc.callerUserId)
            // A null or blank display name leaves this key out, so the service falls back to the
            // user id.
            inc.callerDisplayName?.takeIf { it.isNotBlank() }?.let { putString(CallTelecomExtras.CALLER_DISPLAY_NAME, it) }
            putLong(CallTelecomExtras.EXPIRES_AT, inc.expiresAt)
        }
        try {
            tm.addNewIncomingCall(handle, extras)
        } catch (e: Exception) {
            Log.w(TAG, "addNewIncomingCall", e)
        }
    }
}
