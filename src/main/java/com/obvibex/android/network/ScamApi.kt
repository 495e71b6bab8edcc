/*
 * Declares the backend endpoints as suspend functions, resolved against the base URL set in
 * NetworkModule. When the API is built there, its client adds the bearer token and retries once
 * after a 401.
 */
package com.obvibex.android.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ScamApi {
    @POST("v1/auth/google")
    suspend fun googleAuth(@Body body: GoogleAuthRequest): TokenResponse

    @POST("v1/invites")
    suspend fun createInvite(): InviteCreateResponse

    @GET("v1/me")
    suspend fun me(): UserDto

    @GET("v1/contacts")
    suspend fun contacts(): ContactsResponse

    /**
     * Returns Unit, so only the HTTP outcome matters.
     */
    @PATCH("v1/contacts/{peerUserId}")
    suspend fun updateContactDisplayName(
        @Path("peerUserId") peerUserId: String,
        @Body body: ContactDisplayNameBody,
    )

    /**
     * A null peerUserId leaves the query parameter out of the URL.
     */
    @GET("v1/call-history")
    suspend fun callHistory(@Query("peerUserId") peerUserId: String?): CallHistoryResponse

    @GET("v1/config/webrtc")
    suspend fun webrtcConfig(): WebrtcConfigResponse

    /** Atualiza o token FCM no servidor. */
    @PATCH("v1/me/fcm")
    suspend fun updateFcmToken(@Body body: FcmTokenBody)
}
