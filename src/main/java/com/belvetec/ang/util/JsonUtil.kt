/*
 * Converts objects to and from JSON with one shared Gson instance.
 */
package com.belvetec.ang.util

import com.google.gson.Gson
import com.google.gson.JsonParseException

/** JSON through Gson. */
object JsonUtil {
    private val gson = Gson()

    fun toJson(src: Any?): String = gson.toJson(src)

    /** Null for an empty or malformed document. */
    fun <T> fromJson(json: String?, classOfT: Class<T>): T? {
        // Null and "" return null before Gson is called.
        if (json.isNullOrEmpty()) return null
        return try {
            gson.fromJson(json, classOfT)
        } catch (e: JsonParseException) {
            null
        }
    }

    /** Like [fromJson], but any failure gives null. */
    fun <T> fromJsonSafe(json: String?, classOfT: Class<T>): T? =
        runCatching { fromJson(json, classOfT) }.getOrNull()
}
