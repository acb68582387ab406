/*
 * Checks under Robolectric the rules the main screen rests on, mostly through top-level functions.
 * The first test stores subscriptions, a server list and a selection through MmkvManager before it
 * creates MainViewModel, waits for initialPageReady, then reads uiState. The others feed fixed
 * values and clock times into the payment reminder, the subscription card model and the merging of
 * delay results, so each expected number can be traced by hand.
 */
package com.belvetec.ang.ui.main

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.handler.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the main screen rests on: group tabs, the subscription card, delays. */
@RunWith(RobolectricTestRunner::class)
class MainRulesTest {

    @Test
    fun groupTabsHoldOnlyTheFreepnetSubscriptionAndReachTheScreenState() {
        MmkvManager.encodeSubscription(
            "freepnet",
            SubscriptionItem(remarks = "FreePnet", usageInfo = SubscriptionUsageInfo(total = 10, details = "raw"))
        )
        MmkvManager.encodeSubscription("other", SubscriptionItem(remarks = "Other"))
        // The guid this call returns, given an empty one, is the guid the server list and the
        // selection below use.
        val guid = MmkvManager.encodeServerConfig("", ProfileItem(remarks = "s1", server = "h", serverPort = "1"))
        MmkvManager.encodeServerList("freepnet", listOf(guid))
        MmkvManager.setSelectServer(guid)

        // A new view model sets the tabs up on its own.
        val vm = MainViewModel(ApplicationProvider.getApplicationContext())
        // Polls up to 200 times, idling the main looper and sleeping 10 ms each time, about 2 s in
        // all; if the page never gets ready the loop just ends and the assertions below fail.
        for (i in 1..200) {
            if (vm.initialPageReady.isCompleted) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        val state = vm.uiState.value
        assertEquals(listOf("freepnet"), state.groups.map { it.id })
        // The usage info reaches the tab, but its stored details, "raw", do not.
        assertNull(state.groups[0].usageInfo!!.details)
        assertEquals("freepnet", state.selectedGroupId)
        assertEquals(guid, state.selectedGuid)
        assertEquals(listOf("s1"), vm.mutableServerGroupState("freepnet").value.map { it.name })
    }

    @Test
    fun paymentReminderForUnpaidExpiredSoonTrialAndPaidPlans() {
        val now = 1_000_000_000_000L
        fun model(plan: String?, expire: Long?) =
            SubscriptionInfoUiModel(null, 0, 0, null, expire, expire != null && expire <= now, null, null, plan)
        assertEquals(PaymentReminderState.Expired, paymentReminder(model("unpaid", null), now))
        assertEquals(PaymentReminderState.Expired, paymentReminder(model("paid", now - 1), now))
        // One day and 1 ms left reads as 2 days, so the count rounds up to whole days.
        assertEquals(PaymentReminderState.Soon(2, trial = false), paymentReminder(model("paid", now + DAY + 1), now))
        // Four days left gives a paid plan no reminder, while the trial below is reminded with
        // ten.
        assertNull(paymentReminder(model("paid", now + 4 * DAY), now))
        assertEquals(PaymentReminderState.Soon(10, trial = true), paymentReminder(model("trial", now + 10 * DAY), now))
        assertNull(paymentReminder(model(null, now - 1), now))
    }

    @Test
    fun subscriptionCardModelReadsZeroAsUnlimitedAndExpiryInSeconds() {
        val limited = buildSubscriptionInfoUiModel(
            SubscriptionUsageInfo(upload = 300, download = 600, total = 1000, expire = 86_400), nowMillis = DAY
        )
        // Used traffic is upload plus download, 300 + 600 = 900 of 1000, a fraction of 0.9, which
        // counts as low.
        assertEquals(0.9f, limited.trafficFraction!!, 0.001f)
        assertTrue(limited.trafficLow)
        // Expiry comes in seconds: 86 400 s is DAY in ms, and with now equal to it the plan
        // already counts as expired.
        assertEquals(DAY, limited.expireMillis)
        assertTrue(limited.expired)

        val unlimited = buildSubscriptionInfoUiModel(SubscriptionUsageInfo(download = 5), nowMillis = 0)
        assertEquals(0L, unlimited.totalBytes)
        assertNull(unlimited.trafficFraction)
        assertNull(unlimited.expireMillis)
        assertFalse(unlimited.expired)
    }

    @Test
    fun delayResultsReplaceOnlyChangedEntries() {
        val p = ProfileItem()
        val unchanged = ServersCache("b", p, 50)
        val servers = applyTestDelayResults(listOf(ServersCache("a", p, 0), unchanged), mapOf("a" to 120L, "b" to 50L))
        assertEquals(listOf(120L, 50L), servers.map { it.testDelayMillis })
        // b's delay was already 50, so the same object is kept rather than a copy.
        assertSame(unchanged, servers[1])
        // A result for x, which matches no row, adds nothing, and -1 is stored as given.
        val rows = applyTestDelayResultsToRows(listOf(ServerRowUiModel("a", p, 0)), mapOf("a" to -1L, "x" to 5L))
        assertEquals(listOf(-1L), rows.map { it.testDelayMillis })
    }

    private companion object {
        const val DAY = 86_400_000L
    }
}
