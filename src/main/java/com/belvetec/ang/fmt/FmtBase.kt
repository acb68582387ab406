/*
 * Shared query parsing for the share-link parsers that extend this class.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.util.Utils
import java.net.URI

/** Base of the share-link parsers. */
open class FmtBase {
    /** Query parameters of [uri], values percent-decoded; a repeated key keeps its last value. */
    fun getQueryParam(uri: URI): Map<String, String> =
        uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val (k, v) = pair.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // A pair with no '=' gets an empty value; "a&b=1" gives a="" and b="1".
            Utils.decodeURIComponent(k) to Utils.decodeURIComponent(v)
        }
}
