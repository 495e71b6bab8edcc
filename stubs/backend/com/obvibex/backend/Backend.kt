// Stand-in for SCAM's own backend server (not in this repository): the REST API that ScamApi and
// NetworkModule call, on the JDK's HTTP server with Gson, and the Socket.IO call signalling that
// ScamSocket speaks, on netty-socketio. In memory, on loopback. Users are named by the Google
// Sign-In stand-in's id token ("email|displayName"), which is not verified.
package com.obvibex.backend

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.AuthTokenResult
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.namespace.Namespace
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Backend(
    /** Lifetime of an access token; a test may make it short to see the app refresh it. */
    var accessLifetimeMs: Long = 15 * 60_000L,
    /** How long an unanswered call rings before it ends as missed. */
    var ringTimeoutMs: Long = 30_000L,
    val iceUrls: List<String> = listOf("stun:127.0.0.1:3478"),
) {
    class User(val id: String, val email: String?, var displayName: String?, val publicInviterId: String) {
        @Volatile
        var fcmToken: String? = null
    }

    class Call(val id: String, val callerId: String, val calleeId: String, val expiresAt: Long) {
        val startedAt: Instant = Instant.now()
        var acceptedAt: Instant? = null
        var ended = false
    }

    class HistoryItem(
        val peerUserId: String,
        val id: String,
        val callId: String,
        val direction: String,
        val startedAt: String,
        val durationSeconds: Int?,
        val outcome: String,
    )

    private class Token(val userId: String, val expiresAt: Long)

    private class HttpError(val status: Int, message: String) : Exception(message)

    private val gson: Gson = GsonBuilder().serializeNulls().create()
    val users = ConcurrentHashMap<String, User>()

    /** owner id → (peer id → the owner's own name for that peer, or null). */
    val contacts = ConcurrentHashMap<String, MutableMap<String, String?>>()
    private val accessTokens = ConcurrentHashMap<String, Token>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    val invites = ConcurrentHashMap<String, String>()
    val calls = ConcurrentHashMap<String, Call>()
    private val history = ConcurrentHashMap<String, MutableList<HistoryItem>>()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private lateinit var http: HttpServer
    private lateinit var io: SocketIOServer

    val apiUrl: String get() = "http://127.0.0.1:${http.address.port}"
    val socketUrl: String get() = "http://127.0.0.1:${io.configuration.port}"

    fun start(apiPort: Int = 0, socketPort: Int = 0): Backend {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", apiPort), 0).apply {
            createContext("/") { exchange -> exchange.use { respond(it) } }
            executor = Executors.newCachedThreadPool()
            start()
        }
        io = SocketIOServer(
            Configuration().apply {
                hostname = "127.0.0.1"
                port = if (socketPort != 0) socketPort else ServerSocket(0).use { it.localPort }
            },
        )
        registerSocketEvents()
        io.start()
        return this
    }

    fun stop() {
        io.stop()
        http.stop(0)
        timer.shutdownNow()
    }

    /** The user of this email, created on first sign-in with its own public inviter id. */
    fun userFor(email: String, displayName: String?): User = synchronized(users) {
        users.values.firstOrNull { it.email == email } ?: User(newId(), email, displayName, newId().take(8)).also { users[it.id] = it }
    }

    fun issueTokens(userId: String): Map<String, String> {
        val access = newId()
        val refresh = newId()
        accessTokens[access] = Token(userId, System.currentTimeMillis() + accessLifetimeMs)
        refreshTokens[refresh] = userId
        return mapOf("access" to access, "refresh" to refresh)
    }

    fun makeContacts(a: String, b: String) {
        contacts.getOrPut(a) { Collections.synchronizedMap(LinkedHashMap()) }.putIfAbsent(b, null)
        contacts.getOrPut(b) { Collections.synchronizedMap(LinkedHashMap()) }.putIfAbsent(a, null)
    }

    fun historyOf(userId: String): List<HistoryItem> = history[userId].orEmpty().toList()

    private fun userOf(accessToken: String?): User? {
        val token = accessTokens[accessToken ?: return null] ?: return null
        if (System.currentTimeMillis() > token.expiresAt) return null
        return users[token.userId]
    }

    private fun respond(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange.requestMethod, exchange.requestURI.path.trimStart('/'), exchange)
        } catch (e: HttpError) {
            e.status to mapOf("error" to e.message)
        } catch (e: Exception) {
            400 to mapOf("error" to (e.message ?: e.toString()))
        }
        if (body == null) {
            exchange.sendResponseHeaders(204, -1)
            return
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(method: String, path: String, exchange: HttpExchange): Any? {
        val json = { gson.fromJson(exchange.requestBody.reader(), Map::class.java).orEmpty() }
        when ("$method $path") {
            "POST v1/auth/google" -> return signIn(json())
            "POST v1/auth/refresh" -> {
                val userId = refreshTokens.remove(json()["refresh"] as? String) ?: throw HttpError(401, "unknown refresh token")
                return issueTokens(userId)
            }
        }
        val user = userOf(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            ?: throw HttpError(401, "unauthorized")
        return when {
            method == "POST" && path == "v1/invites" -> {
                val payload = newId()
                invites[payload] = user.id
                mapOf("url" to "$apiUrl/invite/$payload")
            }
            method == "GET" && path == "v1/me" -> peer(user)
            method == "GET" && path == "v1/contacts" -> mapOf(
                "contacts" to contacts[user.id].orEmpty().map { (peerId, name) ->
                    mapOf("peerUserId" to peerId, "displayName" to name, "peer" to peer(users.getValue(peerId)))
                },
            )
            method == "PATCH" && path.startsWith("v1/contacts/") -> {
                val own = contacts[user.id] ?: throw HttpError(404, "not a contact")
                val peerId = path.removePrefix("v1/contacts/")
                if (peerId !in own) throw HttpError(404, "not a contact")
                own[peerId] = json()["displayName"] as? String
                null
            }
            method == "GET" && path == "v1/call-history" -> {
                val peerId = exchange.requestURI.query?.split('&')?.firstOrNull { it.startsWith("peerUserId=") }?.substringAfter('=')
                mapOf("items" to historyOf(user.id).filter { peerId == null || it.peerUserId == peerId }.reversed())
            }
            method == "GET" && path == "v1/config/webrtc" -> mapOf("iceServers" to listOf(mapOf("urls" to iceUrls)))
            method == "PATCH" && path == "v1/me/fcm" -> {
                user.fcmToken = json()["fcmToken"] as? String
                null
            }
            else -> throw HttpError(404, "no route $method /$path")
        }
    }

    private fun signIn(body: Map<*, *>): Map<String, String> {
        val idToken = body["idToken"] as? String ?: throw HttpError(400, "idToken required")
        val email = idToken.substringBefore('|').takeIf { '@' in it } ?: throw HttpError(401, "invalid idToken")
        val payload = (body["invite"] as? Map<*, *>)?.get("payload") as? String
        val inviterId = payload?.let { invites[it] ?: throw HttpError(400, "unknown invite") }
        val user = userFor(email, idToken.substringAfter('|').takeIf { it.isNotBlank() })
        if (inviterId != null && inviterId != user.id) makeContacts(inviterId, user.id)
        return issueTokens(user.id)
    }

    private fun peer(u: User) =
        mapOf("id" to u.id, "email" to u.email, "displayName" to u.displayName, "publicInviterId" to u.publicInviterId)

    private fun registerSocketEvents() {
        io.getNamespace(Namespace.DEFAULT_NAME).addAuthTokenListener { authData, client ->
            val user = userOf((authData as? Map<*, *>)?.get("token") as? String)
                ?: return@addAuthTokenListener AuthTokenResult(false, mapOf("message" to "invalid token"))
            client.set(USER, user.id)
            client.joinRoom("user:${user.id}")
            AuthTokenResult.AuthTokenResultSuccess
        }
        on("call:start") { userId, data, ack ->
            val target = data["targetUserId"] as? String
            when {
                target == null || users[target] == null -> ack.reply("error" to "unknown user")
                contacts[userId]?.containsKey(target) != true -> ack.reply("error" to "not a contact")
                else -> {
                    val call = Call(newId(), userId, target, System.currentTimeMillis() + ringTimeoutMs)
                    calls[call.id] = call
                    ack.reply("ok" to true, "callId" to call.id)
                    emit(
                        target,
                        "call:incoming",
                        mapOf(
                            "callId" to call.id,
                            "callerUserId" to userId,
                            "callerDisplayName" to users.getValue(userId).displayName,
                            "expiresAt" to call.expiresAt,
                        ),
                    )
                    timer.schedule({ if (call.acceptedAt == null) end(call, null, "timeout") }, ringTimeoutMs, TimeUnit.MILLISECONDS)
                }
            }
        }
        on("call:accept") { userId, data, ack ->
            val call = calls[data["callId"]]
            if (call == null || call.calleeId != userId || call.ended || call.acceptedAt != null) {
                ack.reply("error" to "call not found")
                return@on
            }
            call.acceptedAt = Instant.now()
            ack.reply("ok" to true)
            listOf(call.callerId, call.calleeId).forEach { emit(it, "call:accepted", mapOf("callId" to call.id)) }
        }
        for ((event, reason) in listOf("call:reject" to "rejected", "call:cancel" to "cancelled", "call:hangup" to "hangup")) {
            on(event) { userId, data, _ ->
                val call = calls[data["callId"]] ?: return@on
                if (userId == call.callerId || userId == call.calleeId) end(call, userId, reason)
            }
        }
        for (event in listOf("call:signal:offer", "call:signal:answer", "call:signal:candidate")) {
            on(event) { userId, data, _ ->
                val call = calls[data["callId"]] ?: return@on
                when (userId) {
                    call.callerId -> emit(call.calleeId, event, data)
                    call.calleeId -> emit(call.callerId, event, data)
                }
            }
        }
    }

    /** Ends a call once: tells the other party (both when [by] is null) and records it in both histories. */
    internal fun end(call: Call, by: String?, reason: String) {
        synchronized(call) {
            if (call.ended) return
            call.ended = true
        }
        val accepted = call.acceptedAt
        val outcome = when {
            accepted != null -> "accepted"
            reason == "rejected" -> "rejected"
            else -> "missed"
        }
        val duration = accepted?.let { (Instant.now().epochSecond - it.epochSecond).toInt() }
        for ((userId, peerId, direction) in listOf(
            Triple(call.callerId, call.calleeId, "outgoing"),
            Triple(call.calleeId, call.callerId, "incoming"),
        )) {
            history.getOrPut(userId) { mutableListOf() } +=
                HistoryItem(peerId, newId(), call.id, direction, call.startedAt.toString(), duration, outcome)
            if (userId != by) emit(userId, "call:ended", mapOf("callId" to call.id, "reason" to reason))
        }
    }

    private fun on(event: String, handler: (userId: String, data: Map<*, *>, ack: AckRequest) -> Unit) {
        io.addEventListener(event, Map::class.java) { client: SocketIOClient, data: Map<*, *>, ack: AckRequest ->
            val userId: String? = client.get(USER)
            if (userId == null) ack.reply("error" to "unauthorized") else handler(userId, data, ack)
        }
    }

    private fun AckRequest.reply(vararg fields: Pair<String, Any>) {
        if (isAckRequested) sendAckData(mapOf(*fields))
    }

    private fun emit(userId: String, event: String, data: Any) {
        io.getRoomOperations("user:$userId").sendEvent(event, data)
    }

    private fun newId() = UUID.randomUUID().toString()

    companion object {
        private const val USER = "userId"

        /** Starts the stand-in on the given ports (else free ones) and prints its two URLs. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend().start(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt() ?: 0)
            println("scam.api.url=${backend.apiUrl}")
            println("scam.socket.url=${backend.socketUrl}")
        }
    }
}
