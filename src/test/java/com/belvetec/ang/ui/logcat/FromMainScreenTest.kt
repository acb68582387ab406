/*
 * Checks what the main screen leads to after a login: the update banner, and the drawer's Send
 * logs, Logcat and About items. drawer opens the drawer, taps an item and pops the activity it
 * started. viewed pops the next started activity and keeps its data only for a view intent. The
 * Send logs test then unpacks the zip that FreepnetApiStub received and checks its entries.
 */
package com.belvetec.ang.ui.logcat

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Log
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.Browser
import com.belvetec.ang.R
import com.belvetec.ang.handler.FreepnetAccountManager
import com.belvetec.ang.stub.FreepnetApiStub
import com.belvetec.ang.ui.about.AboutActivity
import com.belvetec.ang.ui.main.MainActivity
import com.google.gson.JsonParser
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** From the main screen: the update banner, and the drawer's Send logs, Logcat and About. */
@RunWith(RobolectricTestRunner::class)
class FromMainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun logIn() {
        // Each test gets a fresh stub and a stored session, since the main screen and Send logs
        // need a login.
        FreepnetApiStub.start()
        FreepnetApiStub.reset()
        Browser.logIn()
    }

    /**
     * Idles the main looper before each look, because background results are posted there.
     */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Matches substrings, so a line only needs to contain the text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Starts the main screen; [block] gets the activity whose drawer it uses. */
    private fun main(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use(block)

    /** Opens the drawer, taps [label] and returns the activity it starts, if any. */
    private fun drawer(scenario: ActivityScenario<MainActivity>, label: Int): Intent? {
        // The first node with this description is the drawer button.
        compose.onAllNodesWithContentDescription(context.getString(R.string.toast_tap_to_open_drawer))[0].performClick()
        compose.onNodeWithText(context.getString(label)).performScrollTo().performClick()
        var started: Intent? = null
        // nextStartedActivity pops the intent and returns null when nothing was started.
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        return started
    }

    private fun viewed(scenario: ActivityScenario<*>): String? {
        var data: String? = null
        // Anything other than a view intent gives null, and the popped intent is gone either way.
        scenario.onActivity { data = shadowOf(it).nextStartedActivity?.takeIf { i -> i.action == Intent.ACTION_VIEW }?.dataString }
        return data
    }

    @Test
    fun bannerShowsNewerVersionAndOpensItsDownload() {
        // A newer version than installed makes the banner appear.
        FreepnetApiStub.setVersion("""{"version":"1.0.23","url":"$APK","size":1}""")
        main { scenario ->
            waitFor { shown("Version 1.0.23 is available") }
            compose.onNodeWithText("Update").performClick()
            assertEquals(APK, viewed(scenario))
        }
    }

    @Test
    fun sendLogsUploadsMetaAndLogcat() {
        // Logged before sending, so the uploaded logcat must contain it.
        Log.i("LogsTest", "before sending logs")
        main { scenario ->
            drawer(scenario, R.string.drawer_send_logs)
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(context.getString(R.string.logs_sent), ShadowToast.getTextOfLatestToast())
        }
        // The app's periodic loop may have uploaded too.
        val upload = FreepnetApiStub.logs().single { String(it.getValue("reason")) == "manual" }
        // generateSequence stops when nextEntry returns null, and readBytes reads the current
        // entry to its end. associate keeps insertion order, so the keys keep the archive's order.
        val entries = ZipInputStream(upload.getValue("archive").inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to String(zip.readBytes()) }
        }
        assertEquals("manual", String(upload.getValue("reason")))
        // The archive holds exactly these two entries, in this order.
        assertEquals(listOf("meta.json", "logcat.txt"), entries.keys.toList())
        assertEquals("manual", JsonParser.parseString(entries["meta.json"]).asJsonObject["reason"].asString)
        assertTrue(entries.getValue("logcat.txt").contains("LogsTest: before sending logs"))
    }

    @Test
    fun logcatAndAboutOpenFromTheDrawer() {
        // Logged before the Logcat screen opens, so the screen must show it.
        Log.i("LogcatTest", "shown on the logcat screen")
        main { scenario ->
            val logcat = drawer(scenario, R.string.drawer_logcat)!!
            // Both drawer taps happen first. The captured intents are launched afterwards.
            val about = drawer(scenario, R.string.drawer_about)!!
            ActivityScenario.launch<LogcatActivity>(logcat).use {
                waitFor { shown("LogcatTest: shown on the logcat screen") }
            }
            ActivityScenario.launch<AboutActivity>(about).use {
                // The About screen shows the installed version and the site links. Tapping the
                // download link views it.
                compose.onNodeWithText("Version 1.0.22").assertExists()
                compose.onNodeWithText("https://www.service.example").assertExists()
                compose.onNodeWithText("https://www.service.example/download/").performClick()
                assertEquals("https://www.service.example/download/", viewed(it))
            }
        }
    }

    private companion object {
        const val APK = "https://www.service.example/download/freepnet.apk"
    }
}
