/*
 * Builds the Retrofit ScamApi over an OkHttp client that stamps requests with the in-memory access
 * token and handles a 401 by refreshing the tokens. The authenticator serialises refreshes through
 * one shared lock and posts the refresh token with a separate bare client. It then stores the new
 * pair in TokenHolder and SessionPrefs and notifies listeners before retrying the request. A retry
 * marker header stops a second refresh for the same request.
 */
package com.obvibex.android.network

import android.content.Context
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {

    private val gson = GsonBuilder().create()

    /** Lock para refresh único: evita duas requisições concorrentes trocarem o refresh token. */
    private val refreshLock = ReentrantLock()

    fun createApi(context: Context): ScamApi {
        val appContext = context.applicationContext
        val prefs = SessionPrefs(appContext)
        val root = System.getProperty("scam.api.url", "https://api.backend.example").trimEnd('/') + "/"
        val refreshUrl = root + "v1/auth/refresh"
        val json = "application/json; charset=utf-8".toMediaType()

        // Cliente para refresh (sem interceptores para evitar loop)
        val refreshClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        // Returning null gives up and lets the 401 reach the caller; auth endpoints and
        // already-retried requests are excluded so a failing refresh cannot loop.
        val authenticator = Authenticator { _, response ->
            if (response.code != 401) return@Authenticator null
            val path = response.request.url.encodedPath
            if (path.contains("/auth/refresh") || path.contains("/auth/google")) return@Authenticator null
            if (response.request.header("X-Scam-Retry-Auth") != null) return@Authenticator null

            refreshLock.withLock {
                val currentAuth = TokenHolder.accessToken?.let { "Bearer $it" }
                val sentAuth = response.request.header("Authorization")
                // Outro thread já renovou: repete com o token atual
                if (currentAuth != null && sentAuth != null && sentAuth != currentAuth) {
                    return@Authenticator response.request.newBuilder()
                        .header("Authorization", currentAuth)
                        .header("X-Scam-Retry-Auth", "1")
                        .build()
                }
                // With no stored refresh token or a failed refresh, the original 401 is returned.
                val newAccess = doRefresh(json, refreshUrl, refreshClient, prefs) ?: return@Authenticator null
                val bearer = "Bearer $newAccess"
                response.request.newBuilder()
                    .header("Authorization", bearer)
                    .header("X-Scam-Retry-Auth", "1")
                    .build()
            }
        }

        // The interceptor adds the bearer header only when an access token is held; otherwise the
        // request goes out unchanged.
        val authClient = OkHttpClient.Builder()
            .authenticator(authenticator)
            .addInterceptor { chain ->
                TokenHolder.accessToken?.let { token ->
                    chain.request().newBuilder()
                        .header("Authorization", "Bearer $token")
                        .build()
                }?.let { chain.proceed(it) } ?: chain.proceed(chain.request())
            }
            .addInterceptor(
                HttpLoggingInterceptor().apply {
                    // Level NONE logs nothing, so tokens and bodies are not written to the log.
                    level = HttpLoggingInterceptor.Level.NONE
                },
            )
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(root)
            .client(authClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        return retrofit.create(ScamApi::class.java)
    }

    /**
     * Returns the new access token or null; a blank refresh token, a non-2xx response, an empty
     * body or unparseable JSON yields null and leaves the stored tokens as they were.
     */
    private fun doRefresh(
        json: MediaType,
        refreshUrl: String,
        client: OkHttpClient,
        prefs: SessionPrefs,
    ): String? {
        val rt = TokenHolder.refreshToken?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val body = gson.toJson(mapOf("refresh" to rt)).toRequestBody(json)
        client.newCall(
            Request.Builder().url(refreshUrl).post(body).build(),
        ).execute().use { res ->
            if (!res.isSuccessful) return null
            val txt = res.body?.string() ?: return null
            val tok = runCatching { gson.fromJson(txt, TokenResponse::class.java) }.getOrNull() ?: return null
            // Memory is updated first, so threads waiting on the lock see the new token and retry
            // without refreshing again.
            TokenHolder.accessToken = tok.access
            TokenHolder.refreshToken = tok.refresh
            // runBlocking waits for the suspend save, so the tokens are persisted before the
            // retried request is sent.
            runBlocking(Dispatchers.IO) { prefs.saveTokens(tok.access, tok.refresh) }
            TokenRefreshedNotifier.notifyRefresh()
            return tok.access
        }
    }
}
