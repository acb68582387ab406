package com.belvetec.ang.handler

import android.os.Build
import com.google.gson.annotations.SerializedName
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * FreePnet account integration.
 *
 * The client talks to the FreePnet API:
 *  - the authorization code is exchanged for an app token over PKCE (/api/app/token/);
 *  - the token is used to fetch the account state (/api/app/me/), which carries the
 *    per-user subscription URL;
 *  - the subscription is imported into the fixed "freepnet" subscription slot.
 *
 * The login redirects to the "freepnet://auth" scheme. The token and the PKCE values
 * live in MMKV; logging out revokes the token on the server and clears them locally.
 */
object FreepnetAccountManager {

    /**
     * A single fixed id means a new login reuses and overwrites the same subscription slot.
     */
    const val SUBSCRIPTION_ID = "freepnet"
    private const val SUBSCRIPTION_UPDATE_MINUTES = 6 * 60L

    const val REDIRECT_URI = "freepnet://auth"

    private const val KEY_TOKEN = "freepnet_app_token"
    private const val KEY_PKCE_VERIFIER = "freepnet_pkce_verifier"
    private const val KEY_PKCE_STATE = "freepnet_pkce_state"

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /** A client with shorter timeouts for the CDN attempts of [fetchAccount]. */
    private val cdnClient: OkHttpClient by lazy {
        // newBuilder() shares the connection pool and dispatcher of client; only the timeouts
        // differ, at 8 s instead of 15 s and 20 s.
        client.newBuilder()
            .connectTimeout(FreepnetUrls.CDN_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(FreepnetUrls.CDN_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * An empty stored value counts as no token.
     */
    fun currentToken(): String? =
        MmkvManager.decodeSettingsString(KEY_TOKEN).takeIf { !it.isNullOrEmpty() }

    fun isLoggedIn(): Boolean =
        !currentToken().isNullOrEmpty()

    data class AccountInfo(
        val username: String? = null,
        val email: String? = null,
        val active: Boolean = false,
        val paid: Boolean = false,
        @SerializedName("paid_until") val paidUntil: String? = null,
        val trial: Boolean = false,
        @SerializedName("subscription_url") val subscriptionUrl: String? = null,
        @SerializedName("pay_url") val payUrl: String? = null,
        @SerializedName("cabinet_url") val cabinetUrl: String? = null,
        val links: List<ServerLink>? = null,
        val payments: List<Payment>? = null,
        val referral: Referral? = null,
    )

    /** Referral programme state. */
    data class Referral(
        val enabled: Boolean = false,
        val url: String? = null,
        val invited: Int = 0,
        val paid: Int = 0,
        @SerializedName("bonus_days") val bonusDays: Int = 0,
        @SerializedName("invitee_days") val inviteeDays: Int = 0,
        @SerializedName("inviter_days") val inviterDays: Int = 0,
    )

    /** One row of payment history. */
    data class Payment(
        val id: Long = 0,
        val created: String? = null,
        val activated: String? = null,
        val days: Int = 0,
        val price: String? = null,
        val currency: String? = null,
        val method: String? = null,
        val approved: Boolean = false,
    )

    data class ServerLink(
        val server: String? = null,
        val link: String? = null,
    )

    private data class TokenResponse(val token: String? = null)

    /**
     * Extends IOException so that callers catching IOException also receive it. fetchAccount has
     * to rethrow it explicitly inside its fallback loop.
     */
    class UnauthorizedException : IOException("unauthorized")

    /** Builds the authorization URL for a PKCE login and stores the verifier and state. */
    fun buildAuthorizeUrl(): String {
        val verifier = FreepnetPkce.newVerifier()
        val state = FreepnetPkce.newState()
        MmkvManager.encodeSettings(KEY_PKCE_VERIFIER, verifier)
        MmkvManager.encodeSettings(KEY_PKCE_STATE, state)
        return FreepnetPkce.authorizeUrl(FreepnetUrls.site, REDIRECT_URI, state, verifier)
    }

    /**
     * Finishes the login from the deep link: validates the state, exchanges the code for
     * a token and stores it. Throws [LoginException] if anything is off.
     */
    fun completeLogin(code: String?, state: String?, error: String?) {
        val expectedState = MmkvManager.decodeSettingsString(KEY_PKCE_STATE)
        val verifier = MmkvManager.decodeSettingsString(KEY_PKCE_VERIFIER)
        // The stored state and verifier are cleared before any check, so each authorization is
        // single-use: a repeated or late deep link finds nothing stored and fails with
        // INVALID_STATE.
        MmkvManager.encodeSettings(KEY_PKCE_STATE, null)
        MmkvManager.encodeSettings(KEY_PKCE_VERIFIER, null)

        if (!error.isNullOrEmpty()) {
            throw LoginException(LoginException.Reason.CANCELLED)
        }
        // A null returned state never equals a non-empty expected state, so a callback without
        // state is rejected before any network call.
        if (code.isNullOrEmpty() || verifier.isNullOrEmpty() ||
            expectedState.isNullOrEmpty() || state != expectedState
        ) {
            throw LoginException(LoginException.Reason.INVALID_STATE)
        }

        val body = JsonUtil.toJson(
            mapOf(
                "code" to code,
                "code_verifier" to verifier,
                "redirect_uri" to REDIRECT_URI,
                "device" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            )
        )
        val request = okhttp3.Request.Builder()
            .url(apiUrl("/api/app/token/"))
            .post(body.toRequestBody(jsonType))
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                LogUtil.w("com.freepnet.vpn", "FreePnet login: token exchange failed, HTTP ${response.code}")
                throw LoginException(LoginException.Reason.REJECTED)
            }
            val token = JsonUtil.fromJson(response.body!!.string(), TokenResponse::class.java)?.token
            if (token.isNullOrEmpty()) throw LoginException(LoginException.Reason.REJECTED)
            MmkvManager.encodeSettings(KEY_TOKEN, token)
        }
    }

    /** Fetches the account state with the stored token. */
    fun fetchAccount(): AccountInfo {
        val url = apiUrl("/api/app/me/")
        val candidates = FreepnetUrls.getCandidates(url)
        // CDN fronts first; the last candidate is the direct route.
        for (frontUrl in candidates.dropLast(1)) {
            try {
                cdnClient.newCall(authorized(okhttp3.Request.Builder().url(frontUrl).get())).execute().use { response ->
                    if (response.isSuccessful) {
                        // An unparsable body does not return here; it is logged like an HTTP
                        // failure and the next route is tried.
                        JsonUtil.fromJson(response.body!!.string(), AccountInfo::class.java)
                            ?.let { return it }
                    }
                    LogUtil.w("com.freepnet.vpn", "FreePnet account via CDN: HTTP ${response.code}, trying direct")
                }
            } catch (e: IOException) {
                // Without a token no other route can succeed either.
                if (e is UnauthorizedException) throw e
                LogUtil.w("com.freepnet.vpn", "FreePnet account via CDN failed, trying direct", e)
            }
        }
        // Then direct.
        val request = authorized(okhttp3.Request.Builder().url(candidates.last()).get())
        client.newCall(request).execute().use { response ->
            if (response.code == 401) {
                // A 401 on the direct route logs out locally and drops the subscription. A 401
                // from a CDN front only falls through to the direct route.
                clearLocal()
                throw UnauthorizedException()
            }
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return JsonUtil.fromJson(response.body!!.string(), AccountInfo::class.java)
                ?: throw IOException("empty response")
        }
    }

    /**
     * Downloads the user's subscription into the fixed "freepnet" subscription and
     * refreshes the servers. Returns the number of imported servers.
     */
    fun syncSubscription(info: AccountInfo): Int {
        val url = info.subscriptionUrl
        if (url.isNullOrEmpty()) return 0

        // An existing item keeps its other fields, such as remarks; only the URL and update
        // settings are overwritten.
        var item = MmkvManager.decodeSubscription(SUBSCRIPTION_ID)
        if (item == null) {
            item = SubscriptionItem(remarks = "FreePnet")
        }
        item.url = url
        item.enabled = true
        item.autoUpdate = true
        // 6 * 60 = 360 minutes between automatic updates.
        item.updateInterval = SUBSCRIPTION_UPDATE_MINUTES
        MmkvManager.encodeSubscription(SUBSCRIPTION_ID, item)

        // Downloads and imports the subscription synchronously.
        val result = AngConfigManager.updateConfigViaSub(SubscriptionCache(SUBSCRIPTION_ID, item))
        SubscriptionUpdater.syncOne(subId = SUBSCRIPTION_ID)
        // Select a server of the subscription if none of them is selected.
        val servers = MmkvManager.decodeServerList(SUBSCRIPTION_ID)
        // Replaces any selection that is not one of this subscription's servers, including a
        // server chosen from another subscription. With no servers imported, the selection is left
        // alone.
        if (servers.isNotEmpty() && (
                MmkvManager.getSelectServer().isNullOrEmpty() ||
                    !servers.contains(MmkvManager.getSelectServer())
                )
        ) {
            MmkvManager.setSelectServer(servers.first())
        }
        return result.configCount
    }

    /**
     * Revokes the token on the server and wipes everything locally, including the
     * "freepnet" subscription contents.
     */
    fun logout() {
        val token = MmkvManager.decodeSettingsString(KEY_TOKEN)
        if (!token.isNullOrEmpty()) {
            // Only IOException is caught: an unreachable server still allows the local logout
            // below.
            try {
                val request = authorized(
                    okhttp3.Request.Builder().url(FreepnetUrls.api("/api/app/logout/")).post(byteArrayOf().toRequestBody())
                )
                client.newCall(request).execute().close()
            } catch (e: IOException) {
                LogUtil.w("com.freepnet.vpn", "FreePnet logout: token revoke failed", e)
            }
        }
        clearLocal()
    }

    private fun clearLocal() {
        MmkvManager.encodeSettings(KEY_TOKEN, null)
        // The update job is cancelled before the subscription it refreshes is removed.
        SubscriptionUpdater.cancelOne(subId = SUBSCRIPTION_ID)
        MmkvManager.removeSubscription(SUBSCRIPTION_ID)
    }

    private fun authorized(builder: okhttp3.Request.Builder): okhttp3.Request {
        // Fails before any request is made, so a missing token never produces an unauthenticated
        // call.
        val token = MmkvManager.decodeSettingsString(KEY_TOKEN) ?: throw UnauthorizedException()
        return builder.header("Authorization", "Bearer $token").build()
    }

    private fun apiUrl(path: String) = FreepnetUrls.api(path)

    /**
     * The exception message is the reason's name, for example "REJECTED".
     */
    class LoginException(val reason: Reason) : IOException(reason.name) {
        enum class Reason { CANCELLED, INVALID_STATE, REJECTED }
    }
}
