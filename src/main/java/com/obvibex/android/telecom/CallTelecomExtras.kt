/*
 * Bundle keys shared by the code that reports an incoming call and the service that reads the call
 * back.
 */
package com.obvibex.android.telecom

object CallTelecomExtras {
    const val CALL_ID = "scam_call_id"
    const val CALLER_USER_ID = "scam_caller_user_id"
    const val CALLER_DISPLAY_NAME = "scam_caller_display_name"
    const val EXPIRES_AT = "scam_expires_at"
}
