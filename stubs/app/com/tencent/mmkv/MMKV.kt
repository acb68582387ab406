// Stand-in for MMKV (com.tencent.mmkv), whose native library does not load on the JVM. It keeps
// the members MmkvManager calls and hands each store on to the SharedPreferences file of the same
// id, looked up on every call so that each new application (each Robolectric test) gets its own.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

/** A key-value store of the id given to [mmkvWithID]. */
class MMKV private constructor(private val id: String) {

    private val prefs: SharedPreferences
        get() = checkNotNull(context) { "MMKV.initialize() not called" }.getSharedPreferences("mmkv_$id", Context.MODE_PRIVATE)

    fun encode(key: String, value: String?): Boolean = edit { putString(key, value) }
    fun encode(key: String, value: Boolean): Boolean = edit { putBoolean(key, value) }
    fun encode(key: String, value: Long): Boolean = edit { putLong(key, value) }

    // Like MMKV, a value stored under another type reads as absent instead of failing.
    fun decodeString(key: String, defaultValue: String? = null): String? = prefs.all[key] as? String ?: defaultValue
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.all[key] as? Boolean ?: defaultValue
    fun decodeLong(key: String, defaultValue: Long): Long = prefs.all[key] as? Long ?: defaultValue

    fun removeValueForKey(key: String) {
        edit { remove(key) }
    }

    fun allKeys(): Array<String>? = prefs.all.keys.toTypedArray()

    private fun edit(block: SharedPreferences.Editor.() -> Unit): Boolean = prefs.edit().apply(block).commit()

    companion object {
        const val MULTI_PROCESS_MODE = 2

        @Volatile
        private var context: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext ?: context
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun mmkvWithID(mmapID: String, mode: Int): MMKV = MMKV(mmapID)
    }
}
