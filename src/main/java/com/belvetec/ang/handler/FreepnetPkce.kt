/*
 * Makes random PKCE verifier and state tokens from one shared SecureRandom, and gets the challenge
 * by hashing a verifier with SHA-256 and encoding it as URL-safe Base64. authorizeUrl calls
 * challenge on the verifier it is given, so the caller must keep that same verifier.
 */
package com.belvetec.ang.handler

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import okio.ByteString.Companion.toByteString

/**
 * PKCE verifier, state and challenge helpers for the app authorize URL.
 */
object FreepnetPkce {
    private val random = SecureRandom()

    /**
     * 48 random bytes encode to 64 Base64 characters (48 / 3 * 4); the 24 bytes for state give 32.
     */
    fun newVerifier(): String = randomToken(48)
    fun newState(): String = randomToken(24)

    fun challenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII))
        return base64Url(digest)
    }

    fun authorizeUrl(baseUrl: String, redirectUri: String, state: String, verifier: String): String {
        // linkedMapOf keeps insertion order, so the query parameters come out in exactly this
        // order.
        val params = linkedMapOf(
            "redirect_uri" to redirectUri,
            "state" to state,
            "code_challenge" to challenge(verifier),
            "code_challenge_method" to "",
        )
        // Only values are URL-encoded (UTF-8); keys are written as they stand.
        val query = params.entries.joinToString("&") { (key, value) ->
            "${key}=${URLEncoder.encode(value, "UTF-8")}"
        }
        return baseUrl.trimEnd(*charArrayOf()) + "/cabinet/app/authorize/?" + query
    }

    private fun randomToken(bytes: Int): String {
        val buf = ByteArray(bytes)
        random.nextBytes(buf)
        return base64Url(buf)
    }

    private fun base64Url(bytes: ByteArray): String =
        bytes.toByteString().base64Url().trimEnd(*charArrayOf())
}
