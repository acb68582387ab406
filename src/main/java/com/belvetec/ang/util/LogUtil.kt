/*
 * Forwards info, warning and error messages, with a tag and an optional throwable, to
 * android.util.Log.
 */
package com.belvetec.ang.util

import android.util.Log

/** Thin wrapper over [android.util.Log]. */
object LogUtil {
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        Log.w(tag, msg, tr)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
