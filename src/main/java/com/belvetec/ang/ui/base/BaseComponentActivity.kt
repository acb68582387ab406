/*
 * Wraps each screen's context in the stored language before the activity attaches it, then sets
 * the subclass's ScreenContent inside AppTheme as the Compose content.
 */
package com.belvetec.ang.ui.base

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.compose.AppTheme
import java.util.Locale

/**
 * Base of the app's screens: applies the chosen language to the activity, and sets the content to
 * [ScreenContent] inside the app theme.
 */
abstract class BaseComponentActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate, so every resource the screen loads uses the chosen locale. A
        // change applies to activities created after it.
        super.attachBaseContext(withLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppTheme { ScreenContent() } }
    }

    @Composable
    abstract fun ScreenContent()

    companion object {
        /** The context with the stored language ("auto" keeps the system one). */
        fun withLanguage(base: Context): Context {
            // A null stored value counts as "auto", and an empty tag is treated the same. For
            // example, "ru" gives Locale.forLanguageTag("ru").
            val tag = MmkvManager.decodeSettingsString(AppConfig.PREF_LANGUAGE, "auto") ?: "auto"
            if (tag == "auto" || tag.isEmpty()) return base
            val config = Configuration(base.resources.configuration)
            config.setLocale(Locale.forLanguageTag(tag))
            return base.createConfigurationContext(config)
        }
    }
}
