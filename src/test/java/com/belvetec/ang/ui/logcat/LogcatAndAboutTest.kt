package com.belvetec.ang.ui.logcat

import android.content.Intent
import android.util.Log
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.belvetec.ang.ui.about.AboutActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Logcat screen (through the logcat stand-in) and the About screen. */
@RunWith(RobolectricTestRunner::class)
class LogcatAndAboutTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun logcatShowsTheAppLog() {
        Log.i("LogcatTest", "shown on the logcat screen")
        ActivityScenario.launch(LogcatActivity::class.java).use {
            rule.waitUntil(20_000) {
                rule.onAllNodesWithText("LogcatTest: shown on the logcat screen", substring = true)
                    .fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun aboutShowsVersionAndOpensTheDownloadPage() {
        ActivityScenario.launch(AboutActivity::class.java).use { scenario ->
            rule.onNodeWithText("FreePnet").assertExists()
            rule.onNodeWithText("Version 1.0.22").assertExists()
            rule.onNodeWithText("https://www.service.example").assertExists()
            rule.onNodeWithText("https://www.service.example/download/").performClick()
            scenario.onActivity {
                val intent = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW to "https://www.service.example/download/", intent.action to intent.dataString)
            }
        }
    }
}
