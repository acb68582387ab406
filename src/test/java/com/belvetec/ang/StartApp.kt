/*
 * Boots the app in Robolectric from its launch intent and saves the rendered screen as a PNG, then
 * logs in and saves the screen again. Work posted to the main looper runs only when it is idled,
 * so settle and idle run that work and Compose frames before each screenshot. The login uses
 * Browser.redirect for the authorize step and hands the resulting link to an open AccountActivity
 * as a new intent.
 */
package com.belvetec.ang

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.testing.WorkManagerTestInitHelper
import com.belvetec.ang.handler.FreepnetAccountManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.stub.FreepnetApiStub
import com.belvetec.ang.ui.account.AccountActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not a test; run it with `mvn -B test -Dtest=StartApp`): boots the app in Robolectric from its
 * launcher activity with the FreePnet API stand-in running, and writes the screen a person would see to
 * target/screen-start.png; then logs in as a user does (the browser's authorize step, the freepnet://auth
 * redirect into the account screen) and writes the main screen to target/screen-logged-in.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {

    /** Drives Compose's frame clock, as on a device, so that animations don't spin the looper. */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The account code enqueues subscription work, so WorkManager needs its test setup before
        // the app starts.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // The stub is started before launch so that the app's API calls find it.
        FreepnetApiStub.start()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<Activity>(launcher).let { settle(); it.onActivity { a -> screenshot(a, "screen-start.png") } }

        // The browser: open the authorize URL, which redirects to freepnet://auth with code and state.
        val location = Browser.redirect(FreepnetAccountManager.buildAuthorizeUrl())
        // The account screen is open while the browser delivers the redirect to it (singleTask).
        ActivityScenario.launch(AccountActivity::class.java).let { sc ->
            settle()
            sc.onActivity {
                // Delivers the redirect through onNewIntent to the running activity, as the system
                // does for a singleTask activity that is already open.
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, location))
            }
            // Polls for up to 20 s, idling the main looper each time so posted results run. It
            // stops once the subscription's server list is non-empty, which shows that login and
            // sync have finished.
            compose.waitUntil(20_000) { idle(); MmkvManager.decodeServerList(FreepnetAccountManager.SUBSCRIPTION_ID).isNotEmpty() }
        }
        // The app is relaunched from the launcher intent so the screenshot shows the main screen
        // with the synced servers.
        ActivityScenario.launch<Activity>(launcher).let { settle(); it.onActivity { a -> screenshot(a, "screen-logged-in.png") } }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets background work that posts to the main thread (loading the servers) finish. */
    private fun settle() = repeat(10) { idle(); compose.waitForIdle(); Thread.sleep(200) }

    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Real pixels come from the NATIVE graphics mode set on the class.
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, which must already contain a target
        // folder.
        val file = File("target", name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The screen is in ${file.absolutePath}")
    }
}
