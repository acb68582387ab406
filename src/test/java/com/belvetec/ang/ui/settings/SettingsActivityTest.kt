package com.belvetec.ang.ui.settings

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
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
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.FreepnetAccountManager.SUBSCRIPTION_ID
import com.belvetec.ang.handler.FreepnetRuRouting
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.PerAppProxyActivity
import com.belvetec.ang.ui.compose.ThemeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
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
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun launch() = ActivityScenario.launch(SettingsActivity::class.java)

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun pick(title: String, entry: String) {
        click(title)
        rule.onAllNodesWithText(entry).onLast().performClick()
        rule.waitForIdle()
    }

    @Test
    fun switchStoresRuDirectForRouting() {
        val scenario = launch()
        click("RU direct (Examplenet)")
        assertFalse(FreepnetRuRouting.isEnabled())
        scenario.recreate()
        rule.onNodeWithText("RU direct (Examplenet)").assertIsOff()
    }

    @Test
    fun spinnersStoreCoreLogLevelAndMode() {
        val scenario = launch()
        pick("Core log level", "debug")
        pick("Mode", "Proxy only")
        // The log uploader puts this key into its metadata; the service asks SettingsManager for the mode.
        assertEquals("debug", MmkvManager.decodeSettingsString(AppConfig.PREF_CORE_LOGLEVEL))
        assertFalse(SettingsManager.isVpnMode())
        scenario.recreate()
        rule.onNodeWithText("Core log level").assert(hasText("debug"))
        rule.onNodeWithText("Mode").assert(hasText("Proxy only"))
    }

    @Test
    fun textFieldStoresSocksPort() {
        MmkvManager.encodeSettings(AppConfig.PREF_MODE, "PROXY")
        MmkvManager.encodeSettings(AppConfig.PREF_PROXY_SHARING_ENABLED, true)
        val scenario = launch()
        rule.onNodeWithText("SOCKS port").performScrollTo().performTextReplacement("10900")
        assertEquals(10900, SettingsManager.getSocksPort())
        scenario.recreate()
        rule.onNodeWithText("SOCKS port").assert(hasText("10900"))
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
    fun autoUpdateSwitchSchedulesAndCancelsTheSubscriptionUpdate() {
        MmkvManager.encodeSubscription(SUBSCRIPTION_ID, SubscriptionItem(remarks = "FreePnet", autoUpdate = true, updateInterval = 360))
        launch()
        fun states() = WorkManager.getInstance(app).getWorkInfosByTag(AppConfig.TASK_UPDATE_ALL_SUBSCRIPTIONS).get().map { it.state }
        click("Automatic server update")
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states())
        rule.onNodeWithText("Автообновление серверов", substring = true).assertExists()
        click("Automatic server update")
        assertFalse(WorkInfo.State.ENQUEUED in states())
        rule.onNodeWithText("Автообновление серверов", substring = true).assertDoesNotExist()
    }

    @Test
    fun languageAndNightModeAreAppliedToTheRecreatedScreen() {
        val scenario = launch()
        pick("Language", "Русский")
        assertEquals("ru", MmkvManager.decodeSettingsString(AppConfig.PREF_LANGUAGE))
        scenario.onActivity { assertEquals("ru", it.resources.configuration.locales[0].language) }
        var before: Any? = null
        scenario.onActivity { before = it }
        pick("Night mode", "Dark")
        assertEquals(ThemeManager.MODE_DARK, ThemeManager.getThemeMode(app))
        scenario.onActivity { assertNotSame(before, it) }
    }

    @Test
    fun systemVpnSettingsOpensTheSystemScreen() {
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Vpn" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_VPN_SETTINGS), info)
        launch()
        click("System VPN settings")
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun perAppSelectionIsStored() {
        val pkg = PackageInfo().apply {
            packageName = "org.example.browser"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser"; nonLocalizedLabel = "Browser" }
        }
        shadowOf(app.packageManager).installPackage(pkg)
        val scenario = ActivityScenario.launch(PerAppProxyActivity::class.java)
        rule.onNodeWithText("Browser").performClick()
        assertEquals("org.example.browser", MmkvManager.decodeSettingsString(AppConfig.PREF_PER_APP_PROXY_SET))
        scenario.recreate()
        rule.onNodeWithText("Browser").assertIsOn()
    }

    @Test
    fun observatoryInputRules() {
        val vm = SettingsViewModel(app)
        assertEquals("1h30m", vm.validateObservatoryDuration(" 1h30m "))
        assertEquals("5", vm.validateObservatoryDuration("5"))
        assertNull(vm.validateObservatoryDuration("5 min"))
        assertEquals("10", vm.validateObservatorySampling("10"))
        assertNull(vm.validateObservatorySampling("0"))
        assertNull(vm.validateObservatorySampling("11"))
    }
}
