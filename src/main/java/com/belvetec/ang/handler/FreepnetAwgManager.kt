/*
 * Keeps one private key for the device in settings storage, derives the public key from it, and
 * registers that public key with a remote API using the account's bearer token. privateKey is the
 * only place the key is created or read, and both publicKey and ensureRegistered call it, so
 * whichever runs first creates the key. After a successful registration ensureRegistered stores
 * the public key with a timestamp. It then skips the network call while that record matches the
 * current key and is less than a day old, unless forced.
 */
package com.belvetec.ang.handler

import android.os.Build
import awg.Awg
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Управляет AmneziaWG-ключом устройства и его регистрацией на сервере.
 * Ключ хранится в MMKV.
 */
object FreepnetAwgManager {

    private const val KEY_PRIVATE = "freepnet_awg_private_key"
    private const val KEY_REGISTERED = "freepnet_awg_registered"
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val REGISTER_INTERVAL_MS = 24 * 60 * 60 * 1000L

    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /** Приватный WG-ключ устройства (генерируется, если сохранённого нет или он неверной длины). */
    @Synchronized
    fun privateKey(): String {
        val existing = MmkvManager.decodeSettingsString(KEY_PRIVATE)
        // A stored value is reused only if it is exactly 44 characters long, the length of a
        // base64-encoded 32-byte key; anything else is replaced. The method is synchronized so two
        // first calls cannot each generate and store a different key.
        if (existing != null && existing.length == 44) return existing
        val key = Awg.generatePrivateKey()
        MmkvManager.encodeSettings(KEY_PRIVATE, key)
        return key
    }

    fun publicKey(): String = Awg.publicKey(privateKey())

    /**
     * subscriptionUrl appends this id: "…/sub" becomes "…/sub?device=ID" and "…/sub?a=1" becomes
     * "…/sub?a=1&device=ID".
     */
    fun deviceId(): String = FreepnetLogUploader.deviceId()

    /** Добавляет deviceId в URL подписки, если параметра device в нём ещё нет. */
    fun subscriptionUrl(url: String): String =
        if (url.contains(Regex("[?&]device="))) url
        else url + (if (url.contains('?')) "&" else "?") + "device=" + deviceId()

    /**
     * Регистрирует публичный ключ на сервере; без force повторно — не чаще раза в сутки.
     * Возвращает false, если нет токена аккаунта или запрос не удался.
     */
    fun ensureRegistered(force: Boolean = false): Boolean {
        val token = FreepnetAccountManager.currentToken() ?: return false
        return try {
            val pub = publicKey()
            // The record has the form "publicKey millis". A missing record splits into one
            // element, so it is not fresh.
            val state = MmkvManager.decodeSettingsString(KEY_REGISTERED).orEmpty().split(" ")
            // An unparsable timestamp counts as 0, so its age is huge and the record is stale. A
            // changed key also fails the comparison, so a new key is registered again.
            val fresh = state.size == 2 && state[0] == pub &&
                (System.currentTimeMillis() - (state[1].toLongOrNull() ?: 0L)) < REGISTER_INTERVAL_MS
            if (fresh && !force) return true

            val body = JsonUtil.toJson(
                mapOf(
                    "device_id" to deviceId(),
                    "public_key" to pub,
                    "device_name" to (Build.MANUFACTURER + " " + Build.MODEL).trim()
                )
            ).toRequestBody(jsonType)
            val req = Request.Builder()
                .url("https://api.service.example".trimEnd('/') + "/api/app/awg/register/")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            // The response is closed by use. A non-2xx reply returns false without touching the
            // record, so the next call tries again.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    LogUtil.w("", "FreePnet AWG register: HTTP ${resp.code} ${resp.body.string().take(200)}")
                    return false
                }
                LogUtil.i("", "FreePnet AWG register: ${resp.body.string().take(300)}")
            }
            // The record is written only after a successful reply.
            MmkvManager.encodeSettings(KEY_REGISTERED, "$pub ${System.currentTimeMillis()}")
            true
        } catch (e: Exception) {
            LogUtil.w("", "FreePnet AWG register failed", e)
            false
        }
    }
}
