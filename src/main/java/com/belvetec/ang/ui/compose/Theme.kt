package com.belvetec.ang.ui.compose

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** Whether the app theme in force is dark. */
val LocalDarkTheme = staticCompositionLocalOf { false }

val colorFabActive = Color(0xFF2E7D32)
val colorFabInactiveDark = Color(0xFF5C6BC0)
val colorFabInactiveLight = Color(0xFF1E88E5)

private val LightColors = lightColorScheme(primary = Color(0xFF1565C0), secondary = Color(0xFF2E7D32))
private val DarkColors = darkColorScheme(primary = Color(0xFF90CAF9), secondary = Color(0xFFA5D6A7))

/**
 * The app theme: night mode and dynamic colour as [ThemeManager] stores them.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val dark = when (ThemeManager.getThemeMode(context)) {
        ThemeManager.MODE_LIGHT -> false
        ThemeManager.MODE_DARK -> true
        else -> isSystemInDarkTheme()
    }
    val colors = when {
        ThemeManager.isDynamicColorEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        dark -> DarkColors
        else -> LightColors
    }
    CompositionLocalProvider(LocalDarkTheme provides dark) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
