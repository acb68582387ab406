/*
 * Checks FreepnetAccountManager end to end against FreepnetApiStub, logging in through Browser the
 * way a real redirect does. Each test initializes a test WorkManager and starts and resets the
 * stub. It then inspects MMKV, the stub's token validity, and the work tagged
 * TASK_UPDATE_ALL_SUBSCRIPTIONS to see what login, sync and logout left behind.
 */
package com.belvetec.ang.handler

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.belvetec.ang.AppConfig
import com.belvetec.ang.Browser
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.FreepnetAccountManager.LoginException.Reason
import com.belvetec.ang.handler.FreepnetAccountManager.SUBSCRIPTION_ID
import com.belvetec.ang.stub.FreepnetApiStub
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Login, account, subscription sync and logout through FreepnetAccountManager against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class FreepnetAccountManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Syncing enqueues subscription work, so WorkManager needs its test setup before any test
        // syncs.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        FreepnetApiStub.start()
        FreepnetApiStub.reset()
    }

    /** Opens the authorize URL as the browser would and returns the deep link it redirects to. */
    private fun authorize() = Browser.redirect(FreepnetAccountManager.buildAuthorizeUrl())

    private fun login(): String {
        Browser.logIn()
        // The !! fails the test when login left no token.
        return FreepnetAccountManager.currentToken()!!
    }

    private fun work() = WorkManager.getInstance(context).getWorkInfosByTag(AppConfig.TASK_UPDATE_ALL_SUBSCRIPTIONS).get()

    private fun assertReason(reason: Reason, block: () -> Unit) =
        assertEquals(reason, assertThrows(FreepnetAccountManager.LoginException::class.java, block).reason)

    @Test
    fun loginFetchAccountAndSyncSubscription() {
        val token = login()
        assertTrue(FreepnetAccountManager.isLoggedIn() && FreepnetApiStub.isValid(token))
        val account = FreepnetAccountManager.fetchAccount()
        assertFalse(account.paid || account.trial)

        // The stub serves two links, so sync imports two servers, and the first one becomes the
        // selection.
        assertEquals(2, FreepnetAccountManager.syncSubscription(account))
        val servers = MmkvManager.decodeServerList(SUBSCRIPTION_ID)
        assertEquals(servers.first(), MmkvManager.getSelectServer())
        assertEquals(listOf(EConfigType.AMNEZIAWG, EConfigType.VLESS), servers.map { MmkvManager.decodeServerConfig(it)!!.configType })
        // Each stored server shares back exactly the link it came from, in the same order.
        assertEquals(FreepnetApiStub.links(), servers.map { AngConfigManager.shareConfig(it) })
        val usage = MmkvManager.decodeSubscription(SUBSCRIPTION_ID)!!.usageInfo!!
        // 3L shl 30 is 3 GiB, which is 3221225472 bytes.
        assertEquals(3L shl 30, usage.used)
        assertEquals("unpaid", usage.plan)
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)

        // A second sync keeps the servers whose links did not change, and so the selection.
        FreepnetAccountManager.syncSubscription(account)
        // The ids and their order are unchanged, so the MMKV entries and the selection survive.
        assertEquals(servers, MmkvManager.decodeServerList(SUBSCRIPTION_ID))
    }

    @Test
    fun scheduledUpdateReimportsServers() {
        FreepnetAccountManager.syncSubscription(FreepnetAccountManager.apply { login() }.fetchAccount())
        // The list is emptied so that only the scheduled job can refill it.
        MmkvManager.encodeServerList(SUBSCRIPTION_ID, emptyList())
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        val id = work().single().id
        driver.setAllConstraintsMet(id)
        // The test driver waives the job's constraints and initial delay, so the job runs now.
        driver.setInitialDelayMet(id)
        val until = System.currentTimeMillis() + 10_000
        // The worker runs off this thread, so the list is polled every 50 ms for up to 10 s.
        while (MmkvManager.decodeServerList(SUBSCRIPTION_ID).isEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
        assertEquals(2, MmkvManager.decodeServerList(SUBSCRIPTION_ID).size)
    }

    @Test
    fun logoutRevokesTokenAndDropsSubscription() {
        val token = login()
        FreepnetAccountManager.syncSubscription(FreepnetAccountManager.fetchAccount())
        val servers = MmkvManager.decodeServerList(SUBSCRIPTION_ID)
        // logout must revoke the token at the stub, remove the subscription, its server list and
        // configs, and cancel the job.
        FreepnetAccountManager.logout()
        assertFalse(FreepnetApiStub.isValid(token) || FreepnetAccountManager.isLoggedIn())
        assertNull(MmkvManager.decodeSubscription(SUBSCRIPTION_ID))
        assertTrue(MmkvManager.decodeServerList(SUBSCRIPTION_ID).isEmpty())
        assertNull(MmkvManager.decodeServerConfig(servers.first()))
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
    }

    @Test
    fun foreignStateIsInvalidAndSingleUse() {
        val link = authorize()
        // A state that was never issued is rejected as INVALID_STATE.
        assertReason(Reason.INVALID_STATE) { FreepnetAccountManager.completeLogin(link.getQueryParameter("code"), "forged", null) }
        // The stored state is gone after one attempt, so the genuine link fails as well.
        assertReason(Reason.INVALID_STATE) {
            FreepnetAccountManager.completeLogin(link.getQueryParameter("code"), link.getQueryParameter("state"), null)
        }
    }

    @Test
    fun codeOfAnotherLoginFailsThePkceCheck() {
        val first = authorize()
        val second = authorize()
        // Pairs the first code with the second state, whose login holds a different PKCE verifier.
        // The exchange is REJECTED and no session is kept.
        assertReason(Reason.REJECTED) {
            FreepnetAccountManager.completeLogin(first.getQueryParameter("code"), second.getQueryParameter("state"), null)
        }
        assertFalse(FreepnetAccountManager.isLoggedIn())
    }

    @Test
    fun failedCdnRouteFallsBackToDirect() {
        login()
        // failMe(1) is set before the fetch, yet fetchAccount must still return the user.
        FreepnetApiStub.failMe(1)
        assertEquals("user", FreepnetAccountManager.fetchAccount().username)
    }

    @Test
    fun unreachableServerKeepsSessionAndLogoutStillClears() {
        login()
        FreepnetApiStub.stop()
        try {
            // With the stub stopped, the fetch fails with IOException instead of LoginException,
            // and the stored session stays.
            assertThrows(IOException::class.java) { FreepnetAccountManager.fetchAccount() }
            assertTrue(FreepnetAccountManager.isLoggedIn())
            FreepnetAccountManager.logout()
            assertFalse(FreepnetAccountManager.isLoggedIn())
        } finally {
            // The stub is restarted so later tests in the class find it running.
            FreepnetApiStub.start()
        }
    }
}
