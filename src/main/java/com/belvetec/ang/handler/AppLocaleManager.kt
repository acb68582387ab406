/*
 * Stores the chosen language and applies it at once through AppCompat.
 */
package com.belvetec.ang.handler

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.belvetec.ang.AppConfig

/**
 * The app language: stored under [AppConfig.PREF_LANGUAGE], which every screen applies when it is
 * created, and handed to AppCompat, which recreates open screens where the system supports it.
 */
object AppLocaleManager {
    fun setApplicationLanguage(tag: String) {
        MmkvManager.encodeSettings(AppConfig.PREF_LANGUAGE, tag)
        // An empty tag or "auto" gives an empty locale list, which means the system language.
        val auto = tag.isEmpty() || tag == "auto"
        AppCompatDelegate.setApplicationLocales(
            if (auto) LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(tag)
        )
    }
}
