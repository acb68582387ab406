/*
 * Asks a version endpoint for the newest release matching the device ABI and build variant, then
 * compares it with the fixed current version "1.0.22". checkForUpdate tries each candidate mirror
 * from FreepnetUrls with a short timeout. If none answers, it retries the direct URL through the
 * HTTP port and credentials from SettingsManager, and throws if that also returns null. The JSON
 * reply is parsed, and compareVersions decides whether the result carries the download URL and
 * size.
 */
package com.belvetec.ang.handler

import android.net.Uri
import android.os.Build
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.dto.FreepnetAppVersion
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

object UpdateCheckerManager {
    // ABIs an update can be requested for; any other device ABI is reported as "universal".
    private val KNOWN_ABIS = listOf("arm64-v8a", "armeabi-v7a", "x86_64", "x86")

    suspend fun checkForUpdate(): CheckUpdateResult = withContext(Dispatchers.IO) {
        // Report the first of the device's supported ABIs that is in KNOWN_ABIS,
        // or "universal" if none of them is.
        val abi = Build.SUPPORTED_ABIS.firstOrNull { it in KNOWN_ABIS } ?: "universal"
        val buildVariant = if (BuildConfig.DEBUG) "debug" else "release"

        val path = "/api/app/version/"
        // trimEnd keeps a trailing slash on the base from doubling the path, giving for example
        // .../api/app/version/?abi=arm64-v8a&build=release.
        val url = Uri.parse("${"https://api.examplevpn.example".trimEnd('/')}$path")
            .buildUpon()
            .appendQueryParameter("abi", abi)
            .appendQueryParameter("build", buildVariant)
            .build()
            .toString()
        var content: String? = null
        val candidates = FreepnetUrls.getCandidates(url)

        for (candidate in candidates) {
            // Short timeout (8s) for fast mirror switching
            content = HttpUtil.getUrlContent(
                UrlContentRequest(
                    url = candidate,
                    timeout = FreepnetUrls.CDN_TIMEOUT_MS
                )
            )
            if (!content.isNullOrEmpty()) break
            // An empty reply is reset to null, so the direct fallback below still runs when every
            // mirror answered with nothing.
            content = null
        }

        if (content == null) {
            content = HttpUtil.getUrlContent(
                UrlContentRequest(
                    url = url,
                    timeout = 10000,
                    httpPort = SettingsManager.getHttpPort(),
                    basicAuthUsername = SettingsManager.getSocksUsername(),
                    basicAuthPassword = SettingsManager.getSocksPassword()
                )
            )
            // Only null throws here, so an empty reply from the fallback goes on to the parser.
            if (content == null) {
                throw IllegalStateException("Failed to get response")
            }
        }

        val latestVersion = JsonUtil.fromJsonSafe(content, FreepnetAppVersion::class.java)
        val newVersion = latestVersion?.version

        // An update is reported only when the reply has both a non-empty version and a non-empty
        // url.
        if (!newVersion.isNullOrEmpty() && !latestVersion!!.url.isNullOrEmpty()) {
            LogUtil.i(
                "com.examplevpn.app",
                "Latest examplevpn version: $newVersion (current: 1.0.22)"
            )
            if (compareVersions(newVersion, "1.0.22") > 0) {
                CheckUpdateResult(
                    hasUpdate = true,
                    latestVersion = newVersion,
                    downloadUrl = latestVersion.url,
                    size = latestVersion.size
                )
            } else {
                CheckUpdateResult(hasUpdate = false)
            }
        } else {
            CheckUpdateResult(hasUpdate = false)
        }
    }

    /**
     * Compares dot-separated parts numerically, treating missing or non-numeric parts as 0, and
     * returns the difference at the first unequal part. For example, "1.0.3" against "1.0.22"
     * gives 3 - 22 = -19, and "1.1" against "1.1.0" gives 0.
     */
    internal fun compareVersions(version1: String, version2: String): Int {
        val v1 = version1.split(".")
        val v2 = version2.split(".")

        for (i in 0 until max(v1.size, v2.size)) {
            val num1 = v1.getOrNull(i)?.toIntOrNull() ?: 0
            val num2 = v2.getOrNull(i)?.toIntOrNull() ?: 0
            if (num1 != num2) {
                return num1 - num2
            }
        }
        return 0
    }
}
