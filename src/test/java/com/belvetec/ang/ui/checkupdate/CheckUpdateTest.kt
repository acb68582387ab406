/*
 * Exercises the Check Update screen against the version JSON that FreepnetApiStub serves, and the
 * version comparison rules. A tap on the list's check item fetches the version. A newer version
 * opens a dialog whose Update button views the APK link. An equal version or a failed fetch only
 * posts a toast, which is read after idling the main looper.
 */
package com.belvetec.ang.ui.checkupdate

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.stub.FreepnetApiStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The Check Update screen against the API stand-in's /api/app/version/, and the version rules. */
@RunWith(RobolectricTestRunner::class)
class CheckUpdateTest {
    /**
     * This rule launches CheckUpdateActivity before each test, so every test begins on that
     * screen.
     */
    @get:Rule
    val rule = createAndroidComposeRule<CheckUpdateActivity>()

    @Before
    fun setUp() {
        FreepnetApiStub.start()
        FreepnetApiStub.reset()
    }

    /**
     * The size field feeds the dialog text: 12000000 shows as 12 MB.
     */
    private fun serve(version: String) = FreepnetApiStub.setVersion(
        """{"version":"$version","url":"$APK","size":12000000}"""
    )

    /** Taps the "Check for updates" item (the one in the scrolling list, not the title). */
    private fun check() =
        rule.onNode(hasText("Check for updates") and hasAnyAncestor(hasScrollAction())).performClick()

    /**
     * Polls for up to 20 s for any node with exactly this text.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for the check's toast and returns its text. */
    private fun toast(): String {
        rule.waitUntil(20_000) {
            ShadowLooper.idleMainLooper() // the toast is posted to the main looper
            ShadowToast.getTextOfLatestToast() != null
        }
        // Returns the toast the wait found. The wait only ends once a toast exists, so a timeout
        // fails before this line.
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun newerVersionShowsDialogWhoseUpdateOpensDownload() {
        // 1.0.23 is newer than the installed version, which the next test treats as 1.0.22.
        serve("1.0.23")
        check()
        waitFor("New version found: 1.0.23")
        rule.onNodeWithText("Download the new version (12 MB) from the site and install it over this one.").assertExists()
        rule.onNodeWithText("Update").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        // Update views the APK URL from the JSON.
        assertEquals(Intent.ACTION_VIEW to APK, intent.action to intent.dataString)
        // The dialog closes after Update.
        rule.onNodeWithText("New version found: 1.0.23").assertDoesNotExist()
    }

    @Test
    fun sameVersionShowsNoDialog() {
        serve("1.0.22")
        check()
        assertEquals("You have the latest version", toast())
        rule.onNodeWithText("New version found", substring = true).assertDoesNotExist()
    }

    @Test
    fun standInDownShowsFailure() {
        // With the stub down the fetch fails. The stub is restarted in finally so later tests
        // reach it.
        FreepnetApiStub.stop()
        try {
            check()
            assertEquals("Could not check for updates", toast())
        } finally {
            FreepnetApiStub.start()
        }
        rule.onNodeWithText("New version found", substring = true).assertDoesNotExist()
    }

    @Test
    fun compareVersionsRules() {
        // compareVersions returns a positive, zero or negative result, like compareTo.
        val cmp = UpdateCheckerManager::compareVersions
        assertTrue(cmp("1.0.23", "1.0.22") > 0)
        assertTrue(cmp("1.0.3", "1.0.22") < 0) // numeric, not text
        // 2 against 1.9.9 is decided by the first part, 2 > 1, regardless of how many parts
        // follow.
        assertTrue(cmp("2", "1.9.9") > 0)
        assertEquals(0, cmp("1.2", "1.2.0")) // a missing part counts as 0
        assertEquals(0, cmp("1.x.5", "1.0.5")) // so does a non-numeric one
    }

    private companion object {
        const val APK = "https://www.service.example/download/freepnet.apk"
    }
}
