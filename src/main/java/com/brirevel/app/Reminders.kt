/*
 * Schedules a daily expiry-check job through WorkManager and builds a one-off test notification
 * from the stored items. schedule reads the "settings" preferences and cancels the unique work
 * when notifications are off. Otherwise it computes the delay to the next whole hour given by
 * reminderHour and enqueues a 24-hour periodic ExpiryWorker under one unique name.
 * sendTestNotification makes sure the channel exists, loads items from Repository and keeps those
 * within leadDays. It posts them under TEST_NOTIFICATION_ID, or posts a colored sample when none
 * are due.
 */
package com.brirevel.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.time.Duration
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

object Reminders {
    const val NOTIFICATION_ID = 100
    /**
     * Distinct from NOTIFICATION_ID, so a test only replaces an earlier test notification posted
     * under the same id.
     */
    const val TEST_NOTIFICATION_ID = 101
    const val CHANNEL_ID = "expiry"

    fun schedule(context: Context) {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val workManager = WorkManager.getInstance(context)
        // Notifications count as on when the key is absent; cancelling by the same unique name
        // stops any job enqueued below.
        if (!prefs.getBoolean("notifications", true)) {
            workManager.cancelUniqueWork("expiry-reminders")
            return
        }

        val hour = prefs.getInt("reminderHour", 9)
        val now = ZonedDateTime.now()
        // Example: at 10:30 with hour 9, nextRun is 09:00 today, which is not after now, so it
        // moves to 09:00 tomorrow and the delay is 22.5 hours; at exactly 09:00 it also moves a
        // day.
        var nextRun = now.withHour(hour).withMinute(0).withSecond(0).withNano(0)
        if (!nextRun.isAfter(now)) nextRun = nextRun.plusDays(1)

        val initialDelay = Duration.between(now, nextRun).toMillis()

        // The first run waits initialDelay, and later runs repeat every 24 hours from there,
        // subject to WorkManager's scheduling.
        val work = PeriodicWorkRequestBuilder<ExpiryWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
            .build()

        // UPDATE keeps the existing unique work but applies the new delay and period, so
        // rescheduling after an hour change does not add a second job.
        workManager.enqueueUniquePeriodicWork(
            "expiry-reminders",
            ExistingPeriodicWorkPolicy.UPDATE,
            work,
        )
    }

    fun sendTestNotification(context: Context) {
        // Returns without posting if the service is unavailable; the channel is created first
        // because on Android 8+ a notification posted to a missing channel is not shown.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        createChannel(manager)

        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val leadDays = prefs.getInt("leadDays", 3)
        val repo = Repository(context)
        // use closes the repository after reading; sorting by expiry, then name, puts the
        // soonest-expiring item first.
        val active = repo.use { it.all() }
            .dedupeActive()
            .filter { it.status == ItemStatus.ACTIVE }
            .sortedWith(compareBy({ it.expiry }, { it.name }))
        
        // Example: with leadDays 3, items with daysLeft of 3 or less are kept.
        val due = active.filter { it.daysLeft() <= leadDays }
        // Falls back to the earliest active item when nothing is due, and stays null when there
        // are no active items.
        val firstItem = due.firstOrNull() ?: active.firstOrNull()

        val openIntent = Intent(context, MainActivity::class.java).apply {
            // Together these flags reuse an existing MainActivity at the top instead of stacking a
            // new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("navigate_tab", "보관함")
            if (firstItem != null) {
                putExtra("highlight_product_id", firstItem.id)
                putExtra("highlight_product_name", firstItem.name)
            }
            if (due.isNotEmpty()) {
                putStringArrayListExtra("highlight_product_ids", ArrayList(due.map { it.id }))
            }
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, each call replaces the extras of the
        // previously issued PendingIntent; FLAG_IMMUTABLE is required on Android 12+.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .addAction(0, "보관함에서 확인", pendingIntent)
            .setAutoCancel(true)

        if (due.isNotEmpty()) {
            val highlight = due.first()
            // due keeps the expiry order, so its first item has the earliest expiry among the due
            // items.
            val minDaysLeft = highlight.daysLeft()
            val urgency = NotificationStyleHelper.urgencyForDays(minDaysLeft)

            builder
                .setColor(NotificationStyleHelper.accentColor(urgency))
                .setLargeIcon(
                    NotificationStyleHelper.createExpiryLargeIcon(
                        product = highlight,
                        daysLeft = minDaysLeft,
                        totalCount = due.size,
                    ),
                )
                .setContentTitle(NotificationStyleHelper.buildExpiryTitle(context, due, isTest = true))
                .setContentText(NotificationStyleHelper.buildExpirySummaryLine(context, due))
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText(
                        NotificationStyleHelper.buildExpiryBigText(
                            context = context,
                            due = due,
                            headerNote = "🔔 알림 정상 수신! 현재 임박한 품목이 색상 강조로 표시됩니다.",
                        ),
                    ),
                )
        } else {
            // 보관함에 임박 제품이 하나도 없는 경우: 시연을 위해 가짜 2개 품목(D-Day 및 D-2) 샘플 모킹
            val dummyName1 = active.getOrNull(0)?.name ?: "서울우유 1L"
            // The sample uses the names of real active items when they exist and fixed placeholder
            // names otherwise.
            val dummyName2 = active.getOrNull(1)?.name ?: "국산 두부"

            val dangerColor = NotificationStyleHelper.textColor(context, NotificationStyleHelper.UrgencyLevel.CRITICAL)
            val warningColor = NotificationStyleHelper.textColor(context, NotificationStyleHelper.UrgencyLevel.URGENT)

            val demoTitle = SpannableStringBuilder()
            // with brings appendColored, an extension defined on NotificationStyleHelper, into
            // scope for the builder.
            with(NotificationStyleHelper) { demoTitle.appendColored("🚨 [알림 테스트] ", dangerColor, bold = true) }
            demoTitle.append("임박 알림 색상 미리보기")

            val demoContent = SpannableStringBuilder()
            with(NotificationStyleHelper) { demoContent.appendColored("[오늘 마감] ", dangerColor, bold = true) }
            demoContent.append("$dummyName1  ·  ")
            with(NotificationStyleHelper) { demoContent.appendColored("[D-2] ", warningColor, bold = true) }
            demoContent.append(dummyName2)

            val demoBigText = SpannableStringBuilder().apply {
                append("🔔 알림이 정상 동작 중이며, 현재 임박 제품이 없어 미리보기로 표시했어요.\n\n")
                append("🔴 ")
                with(NotificationStyleHelper) { this@apply.appendColored("[오늘 마감] ", dangerColor, bold = true) }
                with(NotificationStyleHelper) { this@apply.appendColored(dummyName1, bold = true) }
                append(" (냉장)\n")
                append("🟠 ")
                with(NotificationStyleHelper) { this@apply.appendColored("[D-2] ", warningColor, bold = true) }
                with(NotificationStyleHelper) { this@apply.appendColored(dummyName2, bold = true) }
                append(" (냉장)")
            }

            builder
                .setColor(NotificationStyleHelper.accentColor(NotificationStyleHelper.UrgencyLevel.CRITICAL))
                .setLargeIcon(NotificationStyleHelper.createExpiryLargeIcon(active.firstOrNull(), 0, 2))
                .setContentTitle(demoTitle)
                .setContentText(demoContent)
                .setStyle(NotificationCompat.BigTextStyle().bigText(demoBigText))
        }

        manager.notify(TEST_NOTIFICATION_ID, builder.build())
    }

    internal fun createChannel(manager: NotificationManager) {
        // Creating a channel with an existing id does not change its importance once the channel
        // exists, so repeated calls are harmless.
        val channel = NotificationChannel(CHANNEL_ID, "기한 알림", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "소비기한 및 유통기한 임박 제품 알림"
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
    }
}
