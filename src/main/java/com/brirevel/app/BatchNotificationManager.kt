/*
 * Shows the two notifications of a batch AI analysis run: an ongoing progress notification that is
 * updated in place, and a completion notification that replaces it. Each show call first registers
 * its channel, then builds a PendingIntent into MainActivity carrying a boolean extra so the
 * activity can tell which view to open. Progress goes out on the low-importance channel and
 * completion on the high-importance one, each under its own fixed ID. showComplete removes the
 * progress notification before posting, and cancel removes both.
 */
package com.brirevel.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * AI 일괄 분석 진행률 및 완료를 알리는 알림 관리자
 */
object BatchNotificationManager {

    const val CHANNEL_ID = "batch_analysis"
    // Completion alerts get their own channel: a channel's importance overrides a notification's
    // priority on Android 8 and later, so on the low one they would make no sound.
    const val COMPLETE_CHANNEL_ID = "batch_analysis_complete"
    /**
     * Fixed IDs mean each notify call with the same ID replaces the earlier notification instead
     * of stacking a new one.
     */
    const val NOTIFICATION_ID_PROGRESS = 201
    const val NOTIFICATION_ID_COMPLETE = 202

    const val EXTRA_OPEN_BATCH_WAITING = "open_batch_waiting"
    const val EXTRA_OPEN_BATCH_COMPLETE = "open_batch_complete"

    /**
     * The defaults describe the progress channel. On Android, creating a channel whose id already
     * exists does not change that channel's importance, so calling this on every show is harmless
     * but cannot raise an existing channel's level.
     */
    private fun ensureChannel(
        context: Context,
        id: String = CHANNEL_ID,
        name: String = "AI 제품 분석",
        importance: Int = NotificationManager.IMPORTANCE_LOW,
    ) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            id,
            name,
            importance
        ).apply {
            description = "AI 제품 일괄 분석 진행률 및 완료 알림"
            setShowBadge(true)
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * 일괄 분석 시작/진행률 알림
     */
    fun showProgress(context: Context, current: Int, total: Int, currentItemName: String) {
        ensureChannel(context)
        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_BATCH_WAITING, true)
        }
        // Request code 1, against 2 for completion, keeps the two PendingIntents apart. Both
        // intents target the same activity and differ only in extras, which PendingIntent matching
        // ignores, so a shared code would make FLAG_UPDATE_CURRENT overwrite one intent's extras
        // with the other's.
        val piIntent = PendingIntent.getActivity(
            context, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Example: current 3 of total 8 gives 37.5, truncated to 37. The zero check stops a zero
        // total from giving an infinite ratio.
        val percent = if (total > 0) ((current.toFloat() / total) * 100).toInt() else 0
        val title = "🤖 AI 제품 분석 중 ($current/$total, $percent%)"
        val text = if (currentItemName.isNotBlank()) "[$currentItemName] 유통기한과 정보를 판독하고 있어요" else "제품 사진에서 유통기한과 정보를 판독하고 있어요"

        // Because it is ongoing, the user cannot swipe it away. Because it alerts only once, later
        // progress updates change the text silently.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(NotificationStyleHelper.accentColor(NotificationStyleHelper.UrgencyLevel.BRAND))
            .setContentTitle(title)
            .setContentText(text)
            .setProgress(total, current, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(piIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        nm.notify(NOTIFICATION_ID_PROGRESS, builder.build())
    }

    /**
     * 일괄 분석 완료 알림
     */
    fun showComplete(context: Context, totalCount: Int) {
        ensureChannel(context, COMPLETE_CHANNEL_ID, "AI 제품 분석 완료", NotificationManager.IMPORTANCE_HIGH)
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The ongoing progress notification is removed first so it does not stay next to the
        // completion alert.
        nm.cancel(NOTIFICATION_ID_PROGRESS)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_BATCH_COMPLETE, true)
        }
        val piIntent = PendingIntent.getActivity(
            context, 2, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = NotificationStyleHelper.buildFamilyTitle(context, "✨", "AI 분석 완료 (${totalCount}개)", "")
        val text = "판독된 유통기한과 제품 정보를 확인하고 보관함에 등록하세요."

        val builder = NotificationCompat.Builder(context, COMPLETE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(NotificationStyleHelper.accentColor(NotificationStyleHelper.UrgencyLevel.BRAND))
            .setLargeIcon(
                NotificationStyleHelper.createBrandBadgeIcon(
                    "AI 완료",
                    "${totalCount}개",
                    "확인하기"
                )
            )
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("총 ${totalCount}개 제품의 판독이 모두 완료되었습니다.\n탭하여 분석 결과를 확인하고 보관함에 담아보세요!")
            )
            .setAutoCancel(true)
            .setContentIntent(piIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        nm.notify(NOTIFICATION_ID_COMPLETE, builder.build())
    }

    /**
     * Clears both notifications by their fixed IDs, for example when a batch is abandoned.
     */
    fun cancel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.cancel(NOTIFICATION_ID_PROGRESS)
        nm.cancel(NOTIFICATION_ID_COMPLETE)
    }
}
