/*
 * Runs as a periodic WorkManager job that, when a family and a ready server connection are stored,
 * flushes queued offline changes, compares the server's family revision with a saved one, and on a
 * newer revision pulls fresh data and turns other members' activities into system notifications.
 * Pending photos are then synced in the same run. The companion enqueues the job under one unique
 * name, or cancels it when no family is stored, so schedule should be called again whenever
 * membership may change.
 */
package com.brirevel.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Lightweight background worker that periodically checks for new family activities.
 * When new items are detected (e.g., a family member adds products), it shows
 * system notifications directly — without requiring the app to be in the foreground.
 *
 * Scheduled every 15 minutes.
 */
class FamilySyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Missing family or an unready connection ends with success, not retry, because backing off
     * cannot change those states; all work runs on the IO dispatcher since the calls below block.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        val family = FamilySession.getFamily(context) ?: return@withContext Result.success()
        val config = AiConnection.read(context)
        if (!config.ready) return@withContext Result.success()

        val syncPrefs = AccountSession.syncPrefs(context)
        // The -1 default puts an unset key below any non-negative remote revision, so a first run
        // always pulls, e.g. remote 0 > -1.
        val lastSeenRevision = syncPrefs.getLong("syncRevision", -1L)

        // Flush pending local mutations first
        try { OfflineMutationQueue.flushPending(context) } catch (_: Throwable) {}

        // Any Exception from the requests, or from getLong when "revision" is absent, yields
        // retry, which follows the exponential backoff set in schedule, starting at 30 seconds.
        try {
            // Check for new family revision
            val stateResponse = ServerApi(config).request("/v1/family/sync-state")
            val remoteRevision = stateResponse.getLong("revision")
            val pendingMediaCount = stateResponse.optInt("pendingMediaCount", 0)

            if (remoteRevision > lastSeenRevision) {
                // Pull latest data
                FamilyRealtimeSync.pullLatest(context)

                // Fetch individual activities for notification
                val profile = AccountSession.profile(context)
                val myUserId = profile?.id
                val activityResponse = ServerApi(config).request("/v1/family/activities")
                val activities = activityResponse.optJSONArray("activities")
                if (activities != null && activities.length() > 0) {
                    // Collect activities from other members
                    val newFromOthers = mutableListOf<JSONObject>()
                    for (i in 0 until activities.length()) {
                        val act = activities.getJSONObject(i)
                        // optString gives an empty string for a missing userId; with no stored
                        // profile myUserId is null, and since a String never equals null, every
                        // activity then counts as from others.
                        if (act.optString("userId") != myUserId) {
                            newFromOthers.add(act)
                        }
                    }

                    if (newFromOthers.isNotEmpty()) {
                        val first = newFromOthers.first()
                        // The sender name comes only from the first collected activity, even when
                        // several members contributed; the literal is used when it is absent.
                        val userName = first.optString("userName", "가족")
                        val addProducts = newFromOthers
                            .filter { it.optString("action") == "ADD" }
                            .map { it.optString("productName") }
                            .filter { it.isNotBlank() }
                        // Names and ids are filtered independently, so the two lists need not be
                        // the same length or line up by position.
                        val addProductIds = newFromOthers
                            .filter { it.optString("action") == "ADD" }
                            .map { it.optString("productId") }
                            .filter { it.isNotBlank() }

                        // Example: ADD entries "Milk" and "Eggs" plus one other action give
                        // addProducts of size 2, and 2 is passed as the count.
                        if (addProducts.isNotEmpty()) {
                            FamilyNotificationManager.notifyNewProducts(
                                context, userName, addProducts, addProducts.size, addProductIds
                            )
                        } else {
                            // No named additions: report the first activity
                            val latestAction = first.optString("action")
                            val latestProductName = first.optString("productName")
                            val latestProductId = first.optString("productId")
                            // A blank productId is passed as null.
                            FamilyNotificationManager.notifyActivity(
                                context, userName, latestAction, latestProductName,
                                latestProductId.ifBlank { null }
                            )
                        }
                    }
                }
            }

            // Background media sync for pending photos
            if (pendingMediaCount > 0) {
                // Media sync failures are swallowed so they cannot turn an otherwise finished run
                // into a retry.
                try { FamilyMediaSync.syncAllPendingMedia(context) } catch (_: Throwable) {}
            }

            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    companion object {
        const val WORK_NAME = "family-background-sync"

        /**
         * Schedule periodic family sync if the user is in a family.
         * WorkManager guarantees this survives app process death and device reboot.
         */
        fun schedule(context: Context) {
            // With no family, any existing job is cancelled and nothing new is enqueued.
            val family = FamilySession.getFamily(context) ?: run {
                cancel(context)
                return
            }

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Fifteen minutes is the shortest period WorkManager accepts for periodic work.
            val workRequest = PeriodicWorkRequestBuilder<FamilySyncWorker>(
                15, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30, TimeUnit.SECONDS
                )
                .build()

            // KEEP leaves an already-enqueued job with this name untouched, so repeated calls do
            // not reset its timing; new constraints apply only after cancel.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )
        }

        /**
         * Cancel periodic sync.
         */
        fun cancel(context: Context) {
            // Only the job enqueued under WORK_NAME is cancelled.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
