package com.obvibex.android.push

/** Intent action and extras for an incoming-call push. */
object IncomingCallPush {
    /**
     * The receiving component's intent filter must use exactly this action string, or the push
     * will not be delivered.
     */
    const val ACTION = "com.obvibex.android.action.INCOMING_CALL_PUSH"

    const val EXTRA_CALL_ID = "call_id"
    const val EXTRA_CALLER_USER_ID = "caller_user_id"
    const val EXTRA_CALLER_DISPLAY_NAME = "caller_display_name"
    const val EXTRA_EXPIRES_AT = "expires_at"
}
