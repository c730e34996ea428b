/*
 * Runs in the background to refresh the expiry widget and then post or clear one reminder
 * notification. It stops early with success if the notifications setting is off, notification
 * permission is missing, or no NotificationManager is available. Otherwise it loads every product
 * and keeps the active ones that expire within leadDays. It sorts them soonest first and builds
 * one notification that links to the storage tab with those products highlighted.
 */
package com.brirevel.app

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ExpiryWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        // A widget failure is ignored so that reminders still go out.
        runCatching { ExpiryWidgetUpdater.updateNow(context) }

        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val enabled = prefs.getBoolean("notifications", true)
        if (!enabled) return Result.success()

        // On API 33 and later, missing permission ends the run with success instead of retry, so
        // the work is not rescheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return Result.success()
        }

        // With the default 3, an item with 0 to 3 days left is included, while an expired item
        // (-1) or one with 4 days left is not.
        val leadDays = prefs.getInt("leadDays", 3)
        val repo = Repository(context)
        // finally closes the repository even when all() throws, and that exception then leaves
        // doWork.
        val allItems = try {
            repo.all()
        } finally {
            repo.close()
        }
        // After sorting, an item expiring in 0 days comes before one expiring in 2, and two items
        // with the same expiry are ordered by name.
        val due = allItems
            .dedupeActive()
            .filter { it.status == ItemStatus.ACTIVE && it.daysLeft() in 0..leadDays }
            .sortedWith(compareBy<Product> { it.expiry }.thenBy { it.name })

        val nm = context.getSystemService(NotificationManager::class.java) ?: return Result.success()
        if (due.isEmpty()) {
            // Cancelling the fixed ID removes a stale reminder once nothing is due.
            nm.cancel(Reminders.NOTIFICATION_ID)
            return Result.success()
        }

        Reminders.createChannel(nm)
        // The first element has the earliest expiry, so it gives the smallest day count that
        // drives urgency.
        val minDays = due.first().daysLeft()
        val urgency = NotificationStyleHelper.urgencyForDays(minDays)

        val openMainIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("navigate_tab", "보관함")
            putExtra("highlight_product_id", due.first().id)
            putExtra("highlight_product_name", due.first().name)
            putStringArrayListExtra("highlight_product_ids", ArrayList(due.map { it.id }))
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, each run overwrites the extras of the
        // previous PendingIntent.
        val openMainPending = PendingIntent.getActivity(
            context,
            0,
            openMainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val n = NotificationCompat.Builder(context, Reminders.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(NotificationStyleHelper.accentColor(urgency))
            .setLargeIcon(NotificationStyleHelper.createExpiryLargeIcon(due.first(), minDays, due.size))
            .setContentTitle(NotificationStyleHelper.buildExpiryTitle(context, due, false))
            .setContentText(NotificationStyleHelper.buildExpirySummaryLine(context, due))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(NotificationStyleHelper.buildExpiryBigText(context, due))
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openMainPending)
            .addAction(0, "보관함에서 확인", openMainPending)
            .setAutoCancel(true)
            .build()
        // Reusing NOTIFICATION_ID replaces the earlier reminder instead of stacking a new one.
        nm.notify(Reminders.NOTIFICATION_ID, n)
        return Result.success()
    }
}
