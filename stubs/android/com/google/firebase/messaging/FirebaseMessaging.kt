// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served):
// this install's token, made once on first request, until deleteToken() forgets it. No push
// arrives by itself: the system's delivery is ScamFirebaseMessagingService.onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var current: String? = null

    val token: Task<String>
        get() = TaskCompletionSource<String>().apply {
            setResult(synchronized(this@FirebaseMessaging) { current ?: UUID.randomUUID().toString().also { current = it } })
        }.task

    fun deleteToken(): Task<Void> = TaskCompletionSource<Void>().apply {
        synchronized(this@FirebaseMessaging) { current = null }
        setResult(null)
    }.task

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit
}

class RemoteMessage(val data: Map<String, String>)
