/*
 * Opens URIs from any context, formats timestamps, prepares the asset directory, and cleans
 * share-link text before URI parsing and decoding.
 */
package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Small helpers shared by the screens and the link parsers. */
object Utils {

    /** Opens [uri] in the app that handles it; failures are logged. */
    fun openUri(context: Context, uri: String) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the activity. A
            // missing handler throws ActivityNotFoundException, which is caught below.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            LogUtil.w("com.freepnet.vpn", "Open $uri failed", e)
        }
    }

    /**
     * A new SimpleDateFormat is made per call because one instance must not be shared across
     * threads. For example, the pattern "HH:mm" gives the local hour and minute.
     */
    fun formatTimestamp(millis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

    /** Directory for the core's asset files (geo data); "" when it cannot be created. */
    fun userAssetPath(context: Context): String =
        File(context.filesDir, "assets").takeIf { it.isDirectory || it.mkdirs() }?.absolutePath.orEmpty()

    /** Escapes the characters that share links carry raw but [URI] rejects. */
    fun fixIllegalUrl(str: String): String =
        str.trim().replace(" ", "%20").replace("|", "%7C")

    /** Percent-decoding that, unlike form decoding, keeps '+' (base64 keys carry it). */
    fun decodeURIComponent(str: String): String =
        runCatching { URLDecoder.decode(str.replace("+", "%2B"), "UTF-8") }.getOrDefault(str)
}
