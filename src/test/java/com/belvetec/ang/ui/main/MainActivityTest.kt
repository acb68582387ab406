/*
 * Tests the main screen after a login and a synced subscription. The list starts with two servers,
 * and every test works on them through the UI and checks the result in MmkvManager, the clipboard,
 * the view model or started intents. Background work posts to the main looper, so waitFor idles it
 * before each check. clickIcon picks a row by index among icons that share a description, and menu
 * opens the overflow menu for whole-list actions.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.belvetec.ang.Browser
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.extension.toTrafficString
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.FreepnetAccountManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.FreepnetVpnService
import com.belvetec.ang.stub.FreepnetApiStub
import com.belvetec.ang.util.Utils
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** The main screen started from MainActivity after a login against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set in logInAndStart. viewModel reads the activity's view model through it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun logInAndStart() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        FreepnetApiStub.start()
        FreepnetApiStub.reset()
        // The browser opens the authorize page, which redirects to the app's deep link.
        Browser.logIn()
        FreepnetAccountManager.syncSubscription(FreepnetAccountManager.fetchAccount())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits until both servers from the subscription are listed.
        waitFor { shown("FreePnet AWG") && shown("FreePnet VLESS") }
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    // Runs what background work posted to the main thread before each look.
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Rows repeat the same icons. For example, index 1 is the second row's icon.
     */
    private fun clickIcon(id: Int, index: Int = 0) = compose.onAllNodesWithContentDescription(text(id))[index].performClick()
    private fun guids() = MmkvManager.decodeServerList(FreepnetAccountManager.SUBSCRIPTION_ID)
    /**
     * Kotlin's toString on a null clip gives the text "null" instead of throwing.
     */
    private fun clipboard() = context.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text.toString()
    private fun viewModel(): MainViewModel {
        lateinit var vm: MainViewModel
        // ViewModelProvider on the activity returns the instance the screen itself uses.
        scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }

    private fun menu(id: Int, confirm: Boolean = false) {
        clickIcon(R.string.menu_item_more_options)
        click(text(id))
        // Actions that need confirmation are accepted with OK.
        if (confirm) click(text(android.R.string.ok))
    }

    @Test
    fun startShowsTheFreepnetGroupWithItsCard() {
        val usage = MmkvManager.decodeSubscription(FreepnetAccountManager.SUBSCRIPTION_ID)!!.usageInfo!!
        compose.onNodeWithText(text(R.string.sub_info_traffic, usage.used.toTrafficString(), usage.total.toTrafficString()))
            .assertExists()
        // expire is in seconds, so it is multiplied by 1000 for the millisecond formatter.
        compose.onNodeWithText(text(R.string.sub_info_expired_on, Utils.formatTimestamp(usage.expire * 1000, "dd.MM.yyyy")))
            .assertExists()
        compose.onNodeWithText(text(R.string.freepnet_pay_expired)).assertExists()
        // The card's refresh downloads the subscription again: now a trial that ends with the account's paid_until.
        FreepnetApiStub.setTrial(true)
        clickIcon(R.string.title_sub_update)
        val until = Instant.parse(FreepnetApiStub.PAID_UNTIL).toEpochMilli()
        waitFor { shown(text(R.string.sub_info_trial_until, Utils.formatTimestamp(until, "dd.MM.yyyy"))) }
    }

    @Test
    fun serverRowsSelectEditShareAndRemove() {
        // The list holds AWG first, then VLESS.
        val (awg, vless) = guids()
        click("FreePnet VLESS")
        assertEquals(vless, MmkvManager.getSelectServer())

        // Index 0 edits the first row, the AWG server.
        clickIcon(R.string.server_edit)
        compose.onNode(hasSetTextAction() and hasText("FreePnet AWG")).performTextReplacement("Home")
        click(text(R.string.server_save))
        waitFor { shown("Home") }
        assertEquals("Home", MmkvManager.decodeServerConfig(awg)!!.remarks)

        // Index 1 shares the second row, the VLESS server.
        clickIcon(R.string.server_share, 1)
        click(text(R.string.share_clipboard))
        // A copied link is the stored raw link.
        assertEquals(MmkvManager.decodeServerRaw(vless), clipboard())
        clickIcon(R.string.server_share, 1)
        click(text(R.string.share_qr_code))
        waitFor { viewModel().uiState.value.shareQRCodeBitmap != null }

        // Confirmation is read through readSettings, so the view model must reload settings after
        // the change.
        MmkvManager.encodeSettings(PREF_CONFIRM_REMOVE, true)
        viewModel().readSettings()
        // Removes the first row, now named Home, and the confirm text names it.
        clickIcon(R.string.server_remove)
        compose.onNodeWithText(text(R.string.del_config_confirm, "Home")).assertExists()
        click(text(android.R.string.ok))
        waitFor { guids() == listOf(vless) }
    }

    @Test
    fun copiedLinkCarriesTheEditedServer() {
        guids().forEachIndexed { i, guid ->
            clickIcon(R.string.server_edit, i)
            compose.onNode(hasSetTextAction() and hasText(MmkvManager.decodeServerConfig(guid)!!.remarks))
                .performTextReplacement("Moved $i")
            // The stub's address is replaced in the server field.
            compose.onNode(hasSetTextAction() and hasText(FreepnetApiStub.ip)).performTextReplacement("moved.bar.test")
            click(text(R.string.server_save))
            waitFor { shown("Moved $i") }
            clickIcon(R.string.server_share, i)
            click(text(R.string.share_clipboard))
            val edited = MmkvManager.decodeServerConfig(guid)!!
            assertEquals("moved.bar.test", edited.server)
            // The parsed copy takes the stored subscriptionId, so only the fields a link carries
            // are compared.
            assertEquals(edited, AngConfigManager.parseLink(clipboard())?.copy(subscriptionId = edited.subscriptionId))
        }
    }

    @Test
    fun failedSubscriptionUpdateToastsAFailure() {
        FreepnetApiStub.stop()
        try {
            menu(R.string.menu_update_subscriptions)
            waitFor { ShadowToast.getTextOfLatestToast() == text(R.string.toast_failure) }
        } finally {
            FreepnetApiStub.start()
        }
        // A failed update must not clear the existing servers.
        assertEquals(2, guids().size)
    }

    @Test
    fun moreMenuManagesTheServers() {
        val (awg, vless) = guids()
        menu(R.string.menu_export_all)
        // Export all joins the raw links in list order, one per line.
        assertEquals("${MmkvManager.decodeServerRaw(awg)}\n${MmkvManager.decodeServerRaw(vless)}", clipboard())

        MmkvManager.encodeServerTestDelayMillis(awg, -1)
        MmkvManager.encodeServerTestDelayMillis(vless, 40)
        menu(R.string.menu_sort_by_test_results)
        // A failed test, stored as -1, sorts after the 40 ms server.
        waitFor { guids() == listOf(vless, awg) && shown(text(R.string.server_delay_ms, 40)) }

        val copy = MmkvManager.encodeServerConfig("", MmkvManager.decodeServerConfig(vless)!!.copy(remarks = "Copy"))
        // An empty profile that the invalid-server action should drop.
        val broken = MmkvManager.encodeServerConfig("", ProfileItem(remarks = "Broken"))
        MmkvManager.encodeServerList(FreepnetAccountManager.SUBSCRIPTION_ID, guids() + copy + broken)
        // Removing duplicates drops the copy but not the broken entry.
        menu(R.string.menu_delete_duplicate, confirm = true)
        waitFor { guids() == listOf(vless, awg, broken) }
        menu(R.string.menu_delete_invalid, confirm = true)
        waitFor { guids() == listOf(vless, awg) }

        menu(R.string.menu_locate_selected)
        assertEquals(MmkvManager.getSelectServer(), viewModel().uiState.value.locateTarget?.first)

        // Deleting everything, then updating, downloads both servers again.
        menu(R.string.menu_delete_all, confirm = true)
        waitFor { guids().isEmpty() && !shown("FreePnet AWG") }
        menu(R.string.menu_update_subscriptions)
        waitFor { guids().size == 2 && shown("FreePnet AWG") }
        // Nothing takes TCP at the AWG server's port, so its test fails (the VLESS one is the API stand-in's).
        menu(R.string.menu_test_all)
        // The first row's TCP test is stored as -1, and its row shows the failed label.
        waitFor { MmkvManager.decodeServerTestDelayMillis(guids()[0]) == -1L && shown(text(R.string.server_delay_failed)) }
    }

    @Test
    fun titleOpensSearchDrawerRoutesAndConnectAsksForVpn() {
        click(text(R.string.title_server))
        // Typing VLESS filters out the AWG row.
        compose.onNode(hasSetTextAction()).performTextInput("VLESS")
        waitFor { !shown("FreePnet AWG") }
        compose.onNodeWithText("FreePnet VLESS").assertExists()
        clickIcon(R.string.title_filter_config)

        clickIcon(R.string.toast_tap_to_open_drawer)
        click(text(R.string.drawer_settings))
        scenario.onActivity {
            assertEquals(
                "com.belvetec.ang.ui.settings.SettingsActivity",
                shadowOf(it).nextStartedActivity.component?.className
            )
        }

        // Connect asks for the VPN permission while the system wants it, else starts the service.
        ShadowVpnService.setPrepareResult(Intent("vpn.permission"))
        clickIcon(R.string.acc_start)
        scenario.onActivity { assertEquals("vpn.permission", shadowOf(it).nextStartedActivityForResult.intent.action) }
        // With prepare returning null, connect starts the VPN service directly.
        ShadowVpnService.setPrepareResult(null)
        clickIcon(R.string.acc_start)
        assertEquals(
            FreepnetVpnService::class.java.name,
            shadowOf(context as Application).nextStartedService.component?.className
        )

        // Logs out behind the screen. Send logs must then refuse with the not-logged-in message.
        FreepnetAccountManager.logout()
        clickIcon(R.string.toast_tap_to_open_drawer)
        click(text(R.string.drawer_send_logs))
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(text(R.string.logs_not_logged_in), ShadowToast.getTextOfLatestToast())
    }
}
