/*
 * Drives the settings screens under Robolectric through Compose semantics, finding controls by
 * text or content description. Each choice is checked in the store other code reads (MmkvManager,
 * SettingsManager, FreepnetRuRouting, ThemeManager) and again on a screen built anew, by
 * recreate() or a fresh setContent. Activities start through ActivityScenario, and the empty
 * compose rule works on whichever one is showing.
 */
package com.belvetec.ang.ui.settings

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertAll
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.FreepnetRuRouting
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.PerAppProxyActivity
import com.belvetec.ang.ui.compose.ThemeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings screen as the drawer opens it: every kind of control, its stored value and where the app reads it. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // WorkManager must be initialised before code under test asks for it; with the
        // SynchronousExecutor, enqueued work runs on the calling thread, so it is done before the
        // next assertion.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun launch() = ActivityScenario.launch(SettingsActivity::class.java)

    /**
     * Scrolls the node into view before clicking; onNodeWithText fails when the text matches no
     * node or several, so each text used must be unique on screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun pick(title: String, entry: String) {
        click(title)
        // The entry's text can also show elsewhere, such as on the control as its current value,
        // so the last match is taken as the menu entry.
        rule.onAllNodesWithText(entry).onLast().performClick()
        rule.waitForIdle()
    }

    @Test
    fun switchAndSpinnerStoreRuDirectAndMode() {
        val scenario = launch()
        click("RU direct (Examplenet)")
        pick("Mode", "Proxy only")
        // Routing reads the switch; the service asks SettingsManager for the mode.
        assertFalse(FreepnetRuRouting.isEnabled())
        assertFalse(SettingsManager.isVpnMode())
        // A new activity reads the stored values again, so the checks below see what was saved,
        // not state kept in memory.
        scenario.recreate()
        rule.onNodeWithText("RU direct (Examplenet)").assertIsOff()
        rule.onNodeWithText("Mode").assert(hasText("Proxy only"))
    }

    @Test
    fun screenOpensAtTheTopAndStaysWhereAGroupIsExpanded() {
        launch()
        // Past the screen's focus effect, which waits 100 ms.
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Two-column server list").assertIsDisplayed()
        click("Mux")
        rule.mainClock.advanceTimeBy(1_000)
        // Expanding the group must not scroll it away: its header is still on screen once the
        // clock has moved on.
        rule.onNodeWithText("Mux").assertIsDisplayed()
    }

    @Test
    fun ipApiUrlFieldsShowTheWholeStoredUrl() {
        val url = "https://ip.example.org/json?format=full"
        MmkvManager.encodeSettings(AppConfig.PREF_IP_API_URL, url)
        launch()
        rule.onNodeWithText("Обновлять подписки через").assert(hasText(url))
        // Exactly two fields carry this title, and both must show the whole stored URL, query
        // string included.
        rule.onAllNodesWithText("IP API URL").assertCountEquals(2).assertAll(hasText(url))
    }

    /** The settings screen of SettingsScreen2.kt: each kind of stored choice is there again when it is opened anew. */
    @Test
    fun secondScreenKeepsItsChoices() {
        MmkvManager.encodeSettings(AppConfig.PREF_MUX_ENABLED, true)
        // commit() writes these flags synchronously, so they are in place before the activity
        // starts.
        app.getSharedPreferences(AppConfig.PREFS_KEY, 0).edit()
            .putBoolean(AppConfig.PREF_TUN_USE_ROOT, true).putBoolean(AppConfig.PREF_ROOT_SOCKS5_LISTEN_ALL, true).commit()
        val scenario = launch()
        // Each call puts a fresh SettingsScreen2 with a new SettingsViewModel into the activity,
        // so what it shows is read from storage, not kept from the last call.
        fun open() = scenario.onActivity { it.setContentView(ComposeView(it).apply { setContent { SettingsScreen2(SettingsViewModel(app), {}, {}, {}) } }) }
        val groups = listOf("Mode settings", "Mux settings", "Core settings", "VPN settings")
        open()
        groups.forEach(::click)
        // Each click flips a switch; the checks after reopening show Local SOCKS proxy ends on and
        // the other three off, so those three start on.
        listOf("Local SOCKS proxy", "RU direct", "Root mode", "LAN sharing").forEach(::click)
        pick("Core log level", "debug")
        rule.onNodeWithText("Mux concurrency").performScrollTo().performTextReplacement("4")
        pick("Mode", "Proxy Only")

        open()
        groups.forEach(::click)
        rule.onNodeWithText("Local SOCKS proxy").performScrollTo().assertIsOn()
        listOf("RU direct", "Root mode", "LAN sharing").forEach { rule.onNodeWithText(it).performScrollTo().assertIsOff() }
        rule.onNodeWithText("Core log level").assert(hasText("debug"))
        rule.onNodeWithText("Mux concurrency").assert(hasText("4"))
        rule.onNodeWithText("Mode").assert(hasText("Proxy Only"))
    }

    @Test
    fun sliderStoresRealPingConcurrency() {
        val scenario = launch()
        rule.onNodeWithContentDescription("Real ping concurrency").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(8f) }
        assertEquals("8", MmkvManager.decodeSettingsString(AppConfig.PREF_REAL_PING_CONCURRENCY))
        scenario.recreate()
        rule.onNodeWithContentDescription("Real ping concurrency")
            .assert(hasProgressBarRangeInfo(ProgressBarRangeInfo(8f, 1f..64f)))
    }

    @Test
    fun languageAndNightModeAreAppliedToTheRecreatedScreen() {
        val scenario = launch()
        pick("Language", "English")
        assertEquals("en", MmkvManager.decodeSettingsString(AppConfig.PREF_LANGUAGE))
        scenario.onActivity { assertEquals("en", it.resources.configuration.locales[0].language) }
        var before: Any? = null
        // The instance shown before the night-mode change is kept, so the check below can tell the
        // activity was recreated.
        scenario.onActivity { before = it }
        pick("Night mode", "Dark")
        assertEquals(ThemeManager.MODE_DARK, ThemeManager.getThemeMode(app))
        scenario.onActivity { assertNotSame(before, it) }
    }

    @Test
    fun systemVpnSettingsOpensTheSystemScreen() {
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Vpn" } }
        // Robolectric's package manager resolves no intent unless told to, so a system activity
        // for ACTION_VPN_SETTINGS is registered first.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_VPN_SETTINGS), info)
        launch()
        click("System VPN settings")
        // Under Robolectric the started intent is recorded rather than run, and
        // nextStartedActivity hands it back.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun perAppSelectionIsStored() {
        val pkg = PackageInfo().apply {
            packageName = "org.example.browser"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser"; nonLocalizedLabel = "Browser" }
        }
        // Installs an app labelled Browser so the per-app list has a row to click.
        shadowOf(app.packageManager).installPackage(pkg)
        val scenario = ActivityScenario.launch(PerAppProxyActivity::class.java)
        rule.onNodeWithText("Browser").performClick()
        assertEquals("org.example.browser", MmkvManager.decodeSettingsString(AppConfig.PREF_PER_APP_PROXY_SET))
        scenario.recreate()
        rule.onNodeWithText("Browser").assertIsOn()
    }
}
