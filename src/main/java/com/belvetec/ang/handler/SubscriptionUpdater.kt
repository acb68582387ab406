/*
 * Keeps WorkManager in step with each subscription's auto-update setting: syncOne enqueues or
 * updates the periodic work, cancelOne drops it, and the worker reloads the subscription by id,
 * runs AngConfigManager.updateConfigViaSub and then signals the main screen.
 */
package com.belvetec.ang.handler

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.belvetec.ang.AngApplication
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Periodic update of each subscription through WorkManager: one unique periodic work per
 * subscription, tagged [AppConfig.TASK_UPDATE_ALL_SUBSCRIPTIONS].
 */
object SubscriptionUpdater {
    private const val KEY_SUB_ID = "sub_id"

    /**
     * One name per subscription keeps at most one periodic work for it.
     */
    private fun workName(subId: String) = "${AppConfig.TASK_UPDATE_ALL_SUBSCRIPTIONS}_$subId"

    /**
     * Looked up on each use; AngApplication.application must already be set.
     */
    private val workManager: WorkManager get() = WorkManager.getInstance(AngApplication.application)

    /**
     * Schedules the update of [subId] every updateInterval minutes (at least WorkManager's 15),
     * or cancels it when the subscription is gone or not auto-updated.
     */
    fun syncOne(subId: String) {
        val item = MmkvManager.decodeSubscription(subId)
        if (item == null || !item.enabled || !item.autoUpdate) {
            cancelOne(subId)
            return
        }
        // WorkManager's minimum is 15 minutes, so 5 becomes 15 and 60 stays 60.
        val minutes = item.updateInterval.coerceAtLeast(TimeUnit.MILLISECONDS.toMinutes(PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS))
        // The first run waits a full interval, and runs only with a network connection.
        val request = PeriodicWorkRequestBuilder<UpdateTask>(minutes, TimeUnit.MINUTES)
            .addTag(AppConfig.TASK_UPDATE_ALL_SUBSCRIPTIONS)
            .setInputData(workDataOf(KEY_SUB_ID to subId))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(minutes, TimeUnit.MINUTES)
            .build()
        // UPDATE keeps an existing work and changes its interval or data instead of starting it
        // over.
        workManager.enqueueUniquePeriodicWork(workName(subId), ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun cancelOne(subId: String) {
        workManager.cancelUniqueWork(workName(subId))
    }

    /** Downloads one subscription; a failure is logged and sends the logs soon. */
    class UpdateTask(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            // A missing id, or a subscription removed since scheduling, ends the run as failed.
            val subId = inputData.getString(KEY_SUB_ID) ?: return Result.failure()
            val item = MmkvManager.decodeSubscription(subId) ?: return Result.failure()
            // Any exception from the download or the storing ends the run as failed.
            return try {
                withContext(Dispatchers.IO) { AngConfigManager.updateConfigViaSub(SubscriptionCache(subId, item)) }
                // Only a successful update asks the main screen to rebuild its tabs.
                SettingsChangeManager.makeSetupGroupTab()
                Result.success()
            } catch (e: Exception) {
                LogUtil.w("com.freepnet.vpn", "Subscription $subId update failed", e)
                FreepnetLogUploader.sendSoon(applicationContext)
                Result.failure()
            }
        }
    }
}
