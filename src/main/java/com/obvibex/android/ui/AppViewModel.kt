/*
 * Holds the app's session and call state as StateFlows for the UI, and passes actions between the
 * REST API, a signalling socket, the system telecom layer and a WebRTC session. At construction it
 * installs callbacks on CallTelecomBridge and TokenRefreshedNotifier, then loads stored tokens. If
 * an access token exists, it fetches contacts, pushes the FCM token and registers a phone account
 * before marking the session ready. A call runs in this order: startSocketIfNeeded creates the
 * socket, startCall or acceptIncomingCall set activeCallId, then maybeStartWebRtc builds a
 * WebRtcCallSession that sends its signalling through that socket. Socket events arrive through
 * the ScamSocketEvents overrides as viewModelScope coroutines, and resetCallState returns every
 * call field to its idle value.
 */
package com.obvibex.android.ui

import android.app.Application
import android.content.Intent
import android.telecom.DisconnectCause
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.messaging.FirebaseMessaging
import com.obvibex.android.call.CallForegroundService
import com.obvibex.android.network.CallHistoryItemDto
import com.obvibex.android.network.FcmTokenBody
import com.obvibex.android.network.GoogleAuthRequest
import com.obvibex.android.network.InviteBody
import com.obvibex.android.network.NetworkModule
import com.obvibex.android.network.ScamApi
import com.obvibex.android.network.SessionPrefs
import com.obvibex.android.network.TokenHolder
import com.obvibex.android.network.TokenRefreshedNotifier
import com.obvibex.android.push.IncomingCallPush
import com.obvibex.android.socket.ScamSocket
import com.obvibex.android.socket.ScamSocketEvents
import com.obvibex.android.telecom.CallTelecomBridge
import com.obvibex.android.telecom.TelecomHelper
import com.obvibex.android.webrtc.WebRtcCallSession
import com.obvibex.android.webrtc.WebRtcHelper
import com.obvibex.android.webrtc.toPeerIceServers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.webrtc.PeerConnection

class AppViewModel(application: Application) : AndroidViewModel(application), ScamSocketEvents {

    /**
     * Loads saved tokens into TokenHolder at startup, stores the tokens returned by Google sign-in
     * and is cleared on logout.
     */
    private val prefs = SessionPrefs(application.applicationContext)
    internal val api: ScamApi = NetworkModule.createApi(application)

    private val _contacts = MutableStateFlow<List<ContactUi>>(emptyList())
    val contacts: StateFlow<List<ContactUi>> = _contacts.asStateFlow()

    /**
     * Holds the latest user-facing message; each catch that reports an error writes e.message, or
     * e.toString() when the message is null.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    internal val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _inviteUrl = MutableStateFlow<String?>(null)
    val inviteUrl: StateFlow<String?> = _inviteUrl.asStateFlow()

    internal val _incoming = MutableStateFlow<IncomingCallUi?>(null)
    val incoming: StateFlow<IncomingCallUi?> = _incoming.asStateFlow()

    private val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    private val _sessionReady = MutableStateFlow(false)
    val sessionReady: StateFlow<Boolean> = _sessionReady.asStateFlow()

    internal val _callUi = MutableStateFlow<CallUiState>(CallUiState.Idle)
    val callUi: StateFlow<CallUiState> = _callUi.asStateFlow()

    private val _callHistoryItems = MutableStateFlow<List<CallHistoryItemDto>>(emptyList())
    val callHistoryItems: StateFlow<List<CallHistoryItemDto>> = _callHistoryItems.asStateFlow()
    private val _callHistoryLoading = MutableStateFlow(false)
    val callHistoryLoading: StateFlow<Boolean> = _callHistoryLoading.asStateFlow()

    /** Полезная нагрузка invite из intent/deep link до логина. */
    private val _pendingInviteFromDeepLink = MutableStateFlow<String?>(null)
    val pendingInviteFromDeepLink: StateFlow<String?> = _pendingInviteFromDeepLink.asStateFlow()

    /**
     * Guards the socket reference, and in stopSocket also webRtc, so that the check-then-create in
     * startSocketIfNeeded cannot create two sockets.
     */
    internal val socketLock = Any()
    internal var socket: ScamSocket? = null
    internal var webRtc: WebRtcCallSession? = null
    /**
     * Filled once when the socket is created; an empty list makes maybeStartWebRtc fetch the
     * config again before building a session.
     */
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    /**
     * Non-null while a call is set up or running; hangup and cancelOutgoing do nothing when it is
     * null, and system disconnects are matched against it.
     */
    internal var activeCallId: String? = null
    internal var activePeerTitle: String = ""
    /**
     * Offer SDP kept for the callee until startWebRtcSession consumes it; resetCallState drops it.
     */
    internal var pendingRemoteOffer: String? = null
    /**
     * Passed to WebRtcCallSession to choose the offering or answering role, and required by
     * cancelOutgoing before it sends a cancel.
     */
    internal var isInitiator: Boolean = false

    init {
        CallTelecomBridge.onSystemAnswer = { callId ->
            viewModelScope.launch(block = AppViewModelSystemAnswerClosure(this, callId))
        }
        CallTelecomBridge.onSystemReject = { callId ->
            viewModelScope.launch(block = AppViewModelSystemRejectClosure(this, callId))
        }
        // Hangs up only when the disconnected id equals the active call, so a disconnect for a
        // stale or unknown call leaves the current one running.
        CallTelecomBridge.onSystemDisconnect = { callId ->
            viewModelScope.launch { if (activeCallId == callId) hangup() }
        }
        TokenRefreshedNotifier.listener = {
            viewModelScope.launch(block = AppViewModelTokenRefreshedClosure(this))
        }
        // sessionReady becomes true whether or not a token was found, so the UI can wait for this
        // flag before choosing between the login and main screens.
        viewModelScope.launch {
            prefs.loadIntoHolder()
            // A token that is null, empty or only whitespace counts as logged out.
            val authorized = !TokenHolder.accessToken.isNullOrBlank()
            _loggedIn.value = authorized
            if (authorized) {
                loadContacts()
                syncFcmTokenToBackend()
                TelecomHelper.registerPhoneAccount(getApplication())
            }
            _sessionReady.value = true
        }
    }

    /**
     * The lambdas assigned in init capture this instance in the shared bridge objects, so they are
     * detached here along with stopping the socket.
     */
    override fun onCleared() {
        stopSocket()
        CallTelecomBridge.clearListeners()
        TokenRefreshedNotifier.listener = null
        super.onCleared()
    }

    /**
     * The payload is trimmed, and a blank one is ignored, which leaves any earlier pending value
     * in place.
     */
    fun setInviteDeepLinkPayload(payload: String) {
        val p = payload.trim()
        if (p.isNotEmpty()) _pendingInviteFromDeepLink.value = p
    }

    fun clearPendingInviteDeepLink() {
        _pendingInviteFromDeepLink.value = null
    }

    /**
     * The phone account is registered again before every report, so an incoming call still reaches
     * the system after a fresh install or a cleared account.
     */
    internal fun notifyIncomingToTelecom(inc: IncomingCallUi) {
        val app = getApplication<Application>()
        TelecomHelper.registerPhoneAccount(app)
        TelecomHelper.reportIncomingCall(app, inc)
    }

    /**
     * Intents with another action, or without a call id or caller id, are ignored. A missing
     * expiry becomes the -1 default, fails takeIf and also returns; for example, an absent
     * EXTRA_EXPIRES_AT yields -1, then null, then no coroutine.
     */
    fun handleActivityIncomingPushIntent(intent: Intent?) {
        if (intent?.action != IncomingCallPush.ACTION) return
        val callId = intent.getStringExtra(IncomingCallPush.EXTRA_CALL_ID) ?: return
        val callerUserId = intent.getStringExtra(IncomingCallPush.EXTRA_CALLER_USER_ID) ?: return
        val callerDisplayName = intent.getStringExtra(IncomingCallPush.EXTRA_CALLER_DISPLAY_NAME)
        val expiresAt = intent.getLongExtra(IncomingCallPush.EXTRA_EXPIRES_AT, -1L).takeIf { it >= 0 } ?: return
        viewModelScope.launch(
            block = AppViewModelHandleActivityIncomingPushIntentClosure(
                expiresAt,
                this,
                callId,
                callerUserId,
                callerDisplayName,
            ),
        )
    }

    /** Актуализирует FCM-токен на сервере; ошибки игнорируются. */
    private fun syncFcmTokenToBackend() {
        // Fire-and-forget: failures to obtain or upload the token are swallowed, so login and
        // startup never fail because of it.
        viewModelScope.launch {
            try {
                val token = FirebaseMessaging.getInstance().token.await()
                api.updateFcmToken(FcmTokenBody(token))
            } catch (e: Exception) {
            }
        }
    }

    fun clearError() {
        _error.value = null
    }

    fun clearInviteUrl() {
        _inviteUrl.value = null
    }

    fun dismissIncoming() {
        _incoming.value = null
    }

    /**
     * The first check avoids a config request when a socket already exists. The check is repeated
     * after the await because another caller may have created a socket in the meantime. A failed
     * config fetch is logged and still yields a socket with no ICE servers.
     */
    fun startSocketIfNeeded() {
        synchronized(socketLock) {
            if (socket != null) return
        }
        viewModelScope.launch {
            val ice = try {
                api.webrtcConfig().iceServers.toPeerIceServers()
            } catch (e: Exception) {
                Log.e(TAG, "webrtcConfig", e)
                emptyList()
            }
            synchronized(socketLock) {
                if (socket != null) return@launch
                iceServers = ice
                val s = ScamSocket(this@AppViewModel)
                s.connect()
                socket = s
            }
        }
    }

    /**
     * Tears down media and the socket under the lock, then reports any pending incoming call to
     * telecom as a local disconnect before clearing the active call.
     */
    fun stopSocket() {
        synchronized(socketLock) {
            webRtc?.close()
            webRtc = null
            socket?.disconnect()
            socket = null
        }
        val inc = _incoming.value
        _incoming.value = null
        if (inc != null) {
            CallTelecomBridge.disconnectCall(inc.callId, DisconnectCause.LOCAL)
        }
        resetCallState()
    }

    /**
     * Refuses to start when no socket exists, a call is not Idle or an incoming call is pending.
     * It sets busy before emitting, and the ack is handled on viewModelScope.
     */
    fun startCall(peerUserId: String, peerTitle: String) {
        val s = socket ?: run {
            _error.value = "Сокет не подключён"
            return
        }
        if (_callUi.value != CallUiState.Idle || _incoming.value != null) {
            _error.value = "Уже есть активный вызов"
            return
        }
        _busy.value = true
        s.emitCallStart(peerUserId) { ack ->
            viewModelScope.launch(block = AppViewModelStartCallClosure(this, ack, peerTitle))
        }
    }

    /**
     * Silently ignores the request when a call is already running or this call id is already
     * active. Call fields are set and the telecom connection activated before the accept is
     * emitted. With a null socket nothing is sent, but the fields stay set.
     */
    fun acceptIncomingCall(inc: IncomingCallUi) {
        if (_callUi.value != CallUiState.Idle || activeCallId == inc.callId) return
        activeCallId = inc.callId
        activePeerTitle = inc.callerDisplayName ?: inc.callerUserId
        isInitiator = false
        CallTelecomBridge.activateConnection(inc.callId)
        _incoming.value = null
        socket?.emitCallAccept(inc.callId) { ack ->
            viewModelScope.launch(block = AppViewModelAcceptIncomingCallClosure(ack, this))
        }
    }

    /**
     * Telecom is told the call was rejected even when no socket exists to notify the server.
     */
    fun rejectIncomingCall(inc: IncomingCallUi) {
        CallTelecomBridge.disconnectCall(inc.callId, DisconnectCause.REJECTED)
        socket?.emitCallReject(inc.callId)
        _incoming.value = null
    }

    /**
     * A cancel is sent to the server only while our own outgoing call is still Ringing; in every
     * other case the call is only torn down locally.
     */
    fun cancelOutgoing() {
        val id = activeCallId ?: return
        if (_callUi.value is CallUiState.Ringing && isInitiator) {
            socket?.emitCallCancel(id)
        }
        webRtc?.close()
        webRtc = null
        resetCallState()
    }

    /**
     * Sends hangup for the active call id, then closes media and resets; it does nothing when no
     * call is active.
     */
    fun hangup() {
        val id = activeCallId ?: return
        socket?.emitCallHangup(id)
        webRtc?.close()
        webRtc = null
        resetCallState()
    }

    /**
     * The id is read before being cleared so telecom can be told to disconnect that call. A
     * failure to stop the foreground service is ignored, so the reset always completes.
     */
    internal fun resetCallState() {
        val id = activeCallId
        activeCallId = null
        activePeerTitle = ""
        isInitiator = false
        pendingRemoteOffer = null
        _callUi.value = CallUiState.Idle
        if (id != null) {
            CallTelecomBridge.disconnectCall(id, DisconnectCause.LOCAL)
        }
        try {
            CallForegroundService.stop(getApplication())
        } catch (e: Exception) {
        }
    }

    /**
     * Does nothing without an active call or when a session already exists. With no ICE servers it
     * fetches them in a coroutine, re-reads activeCallId because the call may have ended during
     * the request, and rechecks webRtc. If the list is still empty it reports an error instead of
     * starting.
     */
    internal fun maybeStartWebRtc() {
        val callId = activeCallId ?: return
        if (webRtc != null) return
        if (iceServers.isEmpty()) {
            viewModelScope.launch {
                val id = activeCallId ?: return@launch
                iceServers = try {
                    api.webrtcConfig().iceServers.toPeerIceServers()
                } catch (e: Exception) {
                    emptyList()
                }
                if (iceServers.isEmpty()) {
                    _error.value = "Нет ICE-серверов (проверьте API /v1/config/webrtc)"
                    return@launch
                }
                if (webRtc != null) return@launch
                startWebRtcSession(id)
            }
            return
        }
        startWebRtcSession(callId)
    }

    /**
     * Needs a live socket because every offer, answer and candidate is sent through it. The callee
     * takes pendingRemoteOffer and clears it so the same offer is never applied twice, while the
     * initiator passes null. onClosed clears webRtc so a later maybeStartWebRtc can build a new
     * session.
     */
    private fun startWebRtcSession(callId: String) {
        val s = socket ?: return
        val factory = WebRtcHelper.peerConnectionFactory(getApplication())
        val remoteOffer = if (!isInitiator) {
            val o = pendingRemoteOffer
            pendingRemoteOffer = null
            o
        } else {
            null
        }
        val session = WebRtcCallSession(
            peerConnectionFactory = factory,
            iceServers = iceServers,
            callId = callId,
            isInitiator = isInitiator,
            emitOffer = { id, sdp -> s.emitOffer(id, sdp) },
            emitAnswer = { id, sdp -> s.emitAnswer(id, sdp) },
            emitCandidate = { id, mid, index, cand -> s.emitCandidate(id, mid, index, cand) },
            onError = { msg ->
                viewModelScope.launch(block = AppViewModelStartWebRtcSessionClosure(this, msg))
            },
            onClosed = { webRtc = null },
        )
        session.start(remoteOffer)
        webRtc = session
    }

    /**
     * The event is dropped when a call is not Idle, when it repeats the pending call id, or when
     * another incoming call is already shown, so only one incoming call exists at a time.
     */
    override fun onIncomingCall(callId: String, callerUserId: String, callerDisplayName: String?, expiresAt: Long) {
        viewModelScope.launch {
            if (_callUi.value != CallUiState.Idle) return@launch
            if (_incoming.value?.callId == callId) return@launch
            if (_incoming.value != null) return@launch
            val ui = IncomingCallUi(
                callId = callId,
                callerUserId = callerUserId,
                callerDisplayName = callerDisplayName,
                expiresAt = expiresAt,
            )
            _incoming.value = ui
            notifyIncomingToTelecom(ui)
        }
    }

    override fun onCallAccepted(callId: String) {
        viewModelScope.launch(block = AppViewModelOnCallAcceptedClosure(callId, this))
    }

    override fun onCallEnded(callId: String, reason: String) {
        viewModelScope.launch(block = AppViewModelOnCallEndedClosure(callId, this, reason))
    }

    override fun onSignalOffer(callId: String, sdp: String) {
        viewModelScope.launch(block = AppViewModelOnSignalOfferClosure(callId, this, sdp))
    }

    override fun onSignalAnswer(callId: String, sdp: String) {
        viewModelScope.launch(block = AppViewModelOnSignalAnswerClosure(callId, this, sdp))
    }

    override fun onSignalCandidate(callId: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int) {
        viewModelScope.launch(
            block = AppViewModelOnSignalCandidateClosure(callId, this, sdpMid, sdpMLineIndex, candidate),
        )
    }

    /**
     * Marks busy and clears the error first. A missing idToken throws into the catch, so its
     * message reaches the UI. A blank invite is sent as null rather than an empty InviteBody.
     * After the tokens are saved it runs the same post-login steps as init.
     */
    fun signInWithGoogle(account: GoogleSignInAccount, invitePayload: String?) {
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                val idToken = account.idToken
                    ?: throw IllegalStateException("Нет idToken — проверьте Web Client ID в strings.xml")
                api.googleAuth(
                    GoogleAuthRequest(
                        idToken = idToken,
                        invite = invitePayload?.trim()?.takeIf { it.isNotEmpty() }?.let { InviteBody(it) },
                    ),
                ).let { prefs.saveTokens(it.access, it.refresh) }
                _loggedIn.value = true
                loadContacts()
                syncFcmTokenToBackend()
                TelecomHelper.registerPhoneAccount(getApplication())
            } catch (e: Exception) {
                _error.value = e.message ?: e.toString()
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * The title falls back from the contact's own name to the peer's display name, then email,
     * then publicInviterId. For example, nulls for both names and email "a@b" give the title
     * "a@b". On failure the previous list stays and the error is shown.
     */
    fun loadContacts() {
        viewModelScope.launch {
            try {
                val list = api.contacts().contacts.map { dto ->
                    ContactUi(
                        peerUserId = dto.peerUserId,
                        title = dto.displayName
                            ?: dto.peer.displayName
                            ?: dto.peer.email
                            ?: dto.peer.publicInviterId,
                    )
                }
                _contacts.value = list
            } catch (e: Exception) {
                _error.value = e.message ?: e.toString()
            }
        }
    }

    fun renameContact(peerUserId: String, displayName: String) {
        viewModelScope.launch(block = AppViewModelRenameContactClosure(displayName, this, peerUserId))
    }

    /**
     * Clears the old items before the request so history from a previously viewed peer is not
     * shown while loading; on failure the list stays empty.
     */
    fun loadCallHistoryForPeer(peerUserId: String) {
        viewModelScope.launch {
            _callHistoryLoading.value = true
            _callHistoryItems.value = emptyList()
            try {
                val r = api.callHistory(peerUserId)
                _callHistoryItems.value = r.items
            } catch (e: Exception) {
                _error.value = e.message ?: e.toString()
            } finally {
                _callHistoryLoading.value = false
            }
        }
    }

    fun dismissCallHistory() {
        _callHistoryItems.value = emptyList()
    }

    /**
     * Publishes the returned URL in inviteUrl and shows it until clearInviteUrl; busy is cleared
     * whether or not the request succeeds.
     */
    fun createInviteLink() {
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                val r = api.createInvite()
                _inviteUrl.value = r.url
            } catch (e: Exception) {
                _error.value = e.message ?: e.toString()
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Each server and Firebase step swallows its own failure, so the local session, contacts,
     * incoming call and history are always cleared and loggedIn becomes false.
     */
    fun logout() {
        viewModelScope.launch {
            stopSocket()
            // Отвязываем FCM-токен от аккаунта до очистки сессии.
            try {
                api.updateFcmToken(FcmTokenBody(null))
            } catch (e: Exception) {
            }
            try {
                FirebaseMessaging.getInstance().deleteToken().await()
            } catch (e: Exception) {
            }
            prefs.clear()
            _loggedIn.value = false
            _contacts.value = emptyList()
            _incoming.value = null
            dismissCallHistory()
        }
    }

    companion object {
        /**
         * Log tag, used for the config fetch failure in startSocketIfNeeded.
         */
        internal const val TAG = "AppViewModel"
    }

}
