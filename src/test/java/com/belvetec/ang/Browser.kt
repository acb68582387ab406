/*
 * Plays the browser's side of the login in tests. It makes one request to the authorize URL
 * without following the redirect, then passes the code and state from that redirect to
 * completeLogin.
 */
package com.belvetec.ang

import android.net.Uri
import com.belvetec.ang.handler.FreepnetAccountManager
import okhttp3.OkHttpClient
import okhttp3.Request

/** The browser's part of a login, for tests and the start. */
object Browser {
    /** Opens [url] without following its redirect and returns where it points. */
    fun redirect(url: String): Uri = OkHttpClient.Builder().followRedirects(false).build()
        .newCall(Request.Builder().url(url).build()).execute().use { Uri.parse(it.header("Location")) }

    /** Logs in through the stand-in's authorize page, as the freepnet://auth deep link does. */
    fun logIn() {
        // The Location header of the authorize response carries code and state as query
        // parameters.
        val link = redirect(FreepnetAccountManager.buildAuthorizeUrl())
        FreepnetAccountManager.completeLogin(link.getQueryParameter("code"), link.getQueryParameter("state"), null)
    }
}
