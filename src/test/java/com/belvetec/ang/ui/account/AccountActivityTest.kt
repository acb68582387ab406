/*
 * Runs the account screen as a user would, against FreepnetApiStub. The login button opens an
 * authorize URL in the browser. Browser.redirect turns that URL into the app's deep link, which
 * redirect hands back to the running activity as a new intent. The view model's work resumes on
 * the main looper, so every wait idles that looper before it looks for text or a toast. Tests
 * cover the signed-in card, refresh, sign-out, cancelled or forged redirects, network errors and a
 * revoked session.
 */
package com.belvetec.ang.ui.account

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.testing.WorkManagerTestInitHelper
import com.belvetec.ang.Browser
import com.belvetec.ang.handler.FreepnetAccountManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.stub.FreepnetApiStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The account screen as a user runs it, against the FreePnet API stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set by launch. redirect needs it, so redirect may only be called after launch.
     */
    private lateinit var scenario: ActivityScenario<AccountActivity>

    @Before
    fun setUp() {
        // Lets code that enqueues WorkManager work run against the test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        FreepnetApiStub.start()
        // Clears paid, trial and session state left by a previous test.
        FreepnetApiStub.reset()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(AccountActivity::class.java)
    }

    /** The next activity the app started. */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /**
     * Scrolls first, since the card's buttons may sit below the screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Waits for [done], running the main looper where the view model's coroutines resume. */
    private fun waitUntil(done: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * fetchSemanticsNodes returns an empty list instead of failing, so the wait can poll until the
     * text appears.
     */
    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Only the newest toast counts, so an older toast with other text does not satisfy the wait.
     */
    private fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /** Hands [link] to the running activity, as the system does for the singleTask screen. */
    private fun redirect(link: String) = scenario.onActivity {
        // Delivers the link through onNewIntent, the path a deep link takes into a singleTask
        // activity that is already running.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /** Taps the login button and returns the authorize URL it opened in the browser. */
    private fun tapLogin(): String {
        click("Sign in")
        rule.waitForIdle()
        // Pops the browser intent that the tap started.
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        return view.dataString!!
    }

    /** A session made beforehand, as after an earlier login. */
    private fun loggedIn(): String {
        // Logs in without the screen, so the test starts with a stored session.
        Browser.logIn()
        return FreepnetAccountManager.currentToken()!!
    }

    @Test
    fun loginOpensBrowserAndRedirectLogsInAndOpensMain() {
        launch()
        val url = tapLogin()
        // The URL is passed as the failure message so a mismatch shows what was opened.
        assertTrue(url, url.startsWith("https://www.service.example/cabinet/app/authorize/?"))

        redirect(Browser.redirect(url).toString())
        waitForToast("Signed in")
        assertTrue(FreepnetAccountManager.isLoggedIn())
        // A successful login also syncs the subscription, which holds two servers.
        assertEquals(2, MmkvManager.decodeServerList(FreepnetAccountManager.SUBSCRIPTION_ID).size)
        // Opening the main screen comes after the toast, so the test waits until an activity is
        // recorded before popping it.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("com.belvetec.ang.ui.main.MainActivity", started().component!!.className)
    }

    @Test
    fun loggedInCardShowsAccountAndOpensLinks() {
        loggedIn()
        launch()
        // The account's name appears once the account has loaded.
        waitFor("user")
        listOf("user@service.example", "Not paid", "Servers: 2", "Invite a friend").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        click("Pay")
        assertEquals("https://www.service.example/cabinet/pay/", started().dataString)
        click("Open cabinet")
        assertEquals("https://www.service.example/cabinet/", started().dataString)

        // The invite text is wrapped in a chooser, so its text is read from the chooser's
        // EXTRA_INTENT.
        click("Invite")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "7 days" in text && "https://www.service.example/r/user/" in text)
    }

    @Test
    fun refreshShowsPaidAndTrialStatus() {
        loggedIn()
        launch()
        waitFor("Not paid")
        // The refresh must fetch again: after setPaid, the card switches to Extend and a
        // paid-until date.
        FreepnetApiStub.setPaid(true)
        click("Refresh")
        waitFor("Extend")
        rule.onNodeWithText("Paid until", substring = true).assertExists()

        FreepnetApiStub.setPaid(false)
        FreepnetApiStub.setTrial(true)
        click("Refresh")
        // The trial case shows its own hint and a trial-until date.
        waitFor("Pay before the trial ends to keep your access.")
        rule.onNodeWithText("Trial until", substring = true).assertExists()
    }

    @Test
    fun logoutReturnsToLoggedOutScreen() {
        val token = loggedIn()
        launch()
        waitFor("user")
        click("Sign out")
        waitFor("Sign in")
        // Sign-out must end the session both in the app and in FreepnetApiStub.
        assertFalse(FreepnetAccountManager.isLoggedIn() || FreepnetApiStub.isValid(token))
    }

    @Test
    fun cancelledAndForgedRedirectsShowTheirMessages() {
        launch()
        tapLogin()
        // The redirect carries error=access_denied, and the screen shows its cancel message.
        redirect("freepnet://auth?error=access_denied")
        waitForToast("Sign-in cancelled")

        val link = Browser.redirect(tapLogin())
        // A real code with a wrong state value must fail the login and leave the user signed out.
        redirect("freepnet://auth?code=${link.getQueryParameter("code")}&state=forged")
        waitForToast("Sign-in failed")
        assertFalse(FreepnetAccountManager.isLoggedIn())
        rule.onNodeWithText("Sign in").assertExists()
    }

    @Test
    fun networkFailureShowsErrorAndRetryReloads() {
        loggedIn()
        // The stub is down while the screen first loads. It is restarted in finally, so Retry and
        // later tests reach it.
        FreepnetApiStub.stop()
        try {
            launch()
            waitFor("Network error, check your connection")
        } finally {
            FreepnetApiStub.start()
        }
        click("Retry")
        waitFor("user")
        assertTrue(FreepnetAccountManager.isLoggedIn())
    }

    @Test
    fun expiredSessionToastsAndLogsOut() {
        // The stored session is revoked on the server before the screen opens. The first load then
        // toasts and signs the user out.
        FreepnetApiStub.revoke(loggedIn())
        launch()
        waitForToast("Session expired, please sign in again")
        waitFor("Sign in")
        assertFalse(FreepnetAccountManager.isLoggedIn())
    }
}
