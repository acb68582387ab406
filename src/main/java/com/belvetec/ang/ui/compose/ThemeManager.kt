package com.belvetec.ang.ui.compose

import android.content.Context
import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager

/**
 * Night mode ("0" system, "1" light, "2" dark) and dynamic colour, kept in MMKV and read by [AppTheme].
 */
object ThemeManager {
    const val MODE_SYSTEM = "0"
    const val MODE_LIGHT = "1"
    const val MODE_DARK = "2"

    fun setDynamicColorEnabled(enabled: Boolean) = MmkvManager.encodeSettings(AppConfig.PREF_DYNAMIC_COLOR, enabled)

    fun isDynamicColorEnabled(): Boolean = MmkvManager.decodeSettingsBool(AppConfig.PREF_DYNAMIC_COLOR, false)

    fun getThemeMode(context: Context): String =
        MmkvManager.decodeSettingsString(AppConfig.PREF_UI_MODE_NIGHT, MODE_SYSTEM) ?: MODE_SYSTEM

    fun setThemeMode(mode: String) = MmkvManager.encodeSettings(AppConfig.PREF_UI_MODE_NIGHT, mode)
}
