/*
 * Shows status-bar notifications for activity in the shared family storage: a member joining,
 * consuming, leaving or updating, a batch of newly registered products, and a test post. The two
 * activity methods stop early if the "familyNotifications" switch in the "settings" preferences is
 * off or permission is missing. Each posting method registers the shared channel and builds a
 * PendingIntent to MainActivity. That intent carries the tab and highlight extras defined here, so
 * tapping the notification opens the storage tab on the right product. Titles, badge icons and
 * colored text are built with NotificationStyleHelper.
 */
package com.brirevel.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.SpannableStringBuilder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * 가족 보관함 활동을 시스템 상태바 알림으로 표시하는 알림 관리자.
 */
object FamilyNotificationManager {

    /**
     * All three posting methods post to this one channel, and ensureChannel registers it before
     * each post.
     */
    const val CHANNEL_ID = "family_activity"
    /**
     * The base of the product posts' notification IDs (303–398), which are also their
     * PendingIntent request codes.
     */
    const val NOTIFICATION_ID_BASE = 300

    /**
     * 앱 알림에서 라우팅 시 사용하는 Intent extra 키.
     * 이동할 탭과 강조할 제품을 MainActivity에 전달합니다.
     */
    const val EXTRA_NAVIGATE_TAB = "navigate_tab"
    const val EXTRA_HIGHLIGHT_PRODUCT_ID = "highlight_product_id"
    /**
     * The plural keys carry ArrayList<String> values with every registered product; the singular
     * keys carry one representative ID or name.
     */
    const val EXTRA_HIGHLIGHT_PRODUCT_IDS = "highlight_product_ids"
    const val EXTRA_HIGHLIGHT_PRODUCT_NAME = "highlight_product_name"
    const val EXTRA_HIGHLIGHT_PRODUCT_NAMES = "highlight_product_names"

    /**
     * Create notification channel (Android 8+).
     */
    fun ensureChannel(context: Context) {
        // If the system service is unavailable, the method returns without registering anything,
        // and the caller still goes on to post.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "가족 보관함 활동",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "가족 구성원의 신규 식재료 등록 및 보관함 공유 활동 알림"
            setShowBadge(true)
            enableVibration(true)
        }
        // Android keeps the user's existing settings when a channel with this ID already exists,
        // so this can run before every post.
        nm.createNotificationChannel(channel)
    }

    /**
     * Check if notifications are permitted.
     */
    private fun hasPermission(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions are
        // treated as granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    /**
     * 가족 보관함 활동 알림 게시.
     *
     * @param context 애플리케이션 컨텍스트
     * @param userName 활동을 한 가족 구성원 이름
     * @param action 활동 유형 ("JOIN", "USED"/"CONSUME", "LEAVE", 그 외는 갱신으로 처리)
     * @param productName 제품 이름 (있으면 표시)
     */
    fun notifyActivity(
        context: Context,
        userName: String,
        action: String,
        productName: String,
        productId: String? = null    // 클릭 시 이동할 제품 ID (nullable)
    ) {
        // ──── 가족 알림 ON/OFF 설정 확인 ────
        if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("familyNotifications", true)) return

        // Order matters: settings switch, then permission, then channel, so nothing is registered
        // or built when the user has opted out.
        if (!hasPermission(context)) return
        ensureChannel(context)

        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        // ──── 알림 클릭 시 → 보관함 화면 + 해당 제품 자동 이동 ────
        val openIntent = Intent(context, MainActivity::class.java).apply {
            // With both flags, an already running MainActivity on top receives the intent through
            // onNewIntent rather than being stacked again.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_NAVIGATE_TAB, "보관함")
            // Blank IDs and names are left out, so the receiver only sees highlight extras it can
            // act on.
            if (!productId.isNullOrBlank()) putExtra(EXTRA_HIGHLIGHT_PRODUCT_ID, productId)
            if (productName.isNotBlank()) putExtra(EXTRA_HIGHLIGHT_PRODUCT_NAME, productName)
        }
        // Request code 301 is used only by activity posts. FLAG_UPDATE_CURRENT replaces the extras
        // of the previous activity intent with this one's.
        val pendingIntent = PendingIntent.getActivity(
            context, 301, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Actions other than JOIN, USED, CONSUME and LEAVE fall to the generic "updated" text, and
        // productName appears only in the consume case.
        val (title, message, bigText) = when (action) {
            "JOIN" -> Triple(
                "👋 [가족 보관함] 새 가족이 합류했어요!",
                "${userName}님이 보관함에 참여했습니다",
                "환영합니다! 이제 ${userName}님과 실시간으로 식재료와 유통기한을 함께 관리할 수 있어요."
            )
            "USED", "CONSUME" -> Triple(
                "🍽️ [가족 보관함] ${userName}님이 소비 완료했어요",
                "'$productName' 사용 완료",
                "👨‍👩‍👧‍👦 ${userName}님이 '$productName'을(를) 맛있게 사용 완료했습니다."
            )
            "LEAVE" -> Triple(
                "🏠 [가족 보관함] 가족 구성원 변경",
                "${userName}님이 보관함에서 나갔습니다",
                "${userName}님이 우리 집 보관함 공유를 종료했습니다."
            )
            else -> Triple(
                "🔄 [가족 보관함] 보관함이 갱신되었어요",
                "${userName}님이 정보를 업데이트했습니다",
                "${userName}님이 보관함 품목을 업데이트했습니다."
            )
        }

        // The title is split again for buildFamilyTitle. For "👋 [가족 보관함] 새 가족이 합류했어요!", the text
        // before the first space gives "👋" and the text after the tag gives " 새 가족이 합류했어요!". The
        // same when-branches choose the badge label.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(NotificationStyleHelper.accentColor(NotificationStyleHelper.UrgencyLevel.BRAND))
            .setLargeIcon(
                NotificationStyleHelper.createBrandBadgeIcon(
                    "가족",
                    when (action) {
                        "JOIN" -> "합류"
                        "USED", "CONSUME" -> "완료"
                        "LEAVE" -> "변경"
                        else -> "갱신"
                    },
                    userName.take(6)
                )
            )
            .setContentTitle(
                NotificationStyleHelper.buildFamilyTitle(
                    context,
                    title.substringBefore(" "),
                    "[가족 보관함]",
                    title.substringAfter("[가족 보관함]", "")
                )
            )
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // 고정 ID를 사용해 활동 알림은 항상 하나만 유지
        nm.notify(302, notification)
    }

    // ═══════════════════ 가족 제품 등록 알림 ═══════════════════

    /**
     * 가족 제품 등록 알림.
     *
     * @param context      애플리케이션 컨텍스트
     * @param userName     등록한 가족 구성원 이름
     * @param productNames 등록된 제품 이름 목록
     * @param totalCount   실제 등록된 제품 총 개수
     * @param productIds   등록된 제품 ID 목록 (클릭 시 직접 이동용, optional)
     */
    fun notifyNewProducts(
        context: Context,
        userName: String,
        productNames: List<String>,
        totalCount: Int = productNames.size,
        productIds: List<String> = emptyList()
    ) {
        // ──── 가족 알림 ON/OFF 설정 확인 ────
        if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("familyNotifications", true)) return
        if (!hasPermission(context)) return
        ensureChannel(context)

        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        // 알림 클릭 시 보관함 탭으로 이동
        // 특정 ID가 있으면 해당 제품 카드로 자동 이동
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_NAVIGATE_TAB, "보관함")
            // 복수 제품 중 첫 번째를 대표 하이라이트 대상으로 설정
            if (productIds.isNotEmpty()) putExtra(EXTRA_HIGHLIGHT_PRODUCT_ID, productIds.first())
            // Only the first ID and first name become the single highlight target, even when
            // several products were registered.
            if (productNames.isNotEmpty()) putExtra(EXTRA_HIGHLIGHT_PRODUCT_NAME, productNames.first())
            // 전체 목록을 ArrayList로 전달
            if (productIds.isNotEmpty()) putStringArrayListExtra(EXTRA_HIGHLIGHT_PRODUCT_IDS, ArrayList(productIds))
            if (productNames.isNotEmpty()) putStringArrayListExtra(EXTRA_HIGHLIGHT_PRODUCT_NAMES, ArrayList(productNames))
        }
        // The millisecond remainder keeps IDs within 303–398, clear of the activity (301, 302) and
        // test (399) codes, so separate product posts usually show side by side. A time of 1234 ms
        // gives 385. The ID is also the request code, so each post keeps its own extras.
        val baseId = NOTIFICATION_ID_BASE + 3 + (System.currentTimeMillis() % 96)
        val pendingIntent = PendingIntent.getActivity(
            context, baseId.toInt(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // ── 타이틀 ─────────────────────────────────────────────
        val completionText = "님이 제품을 등록했어요!"
        val titleText = " $userName$completionText"
        val title = NotificationStyleHelper.buildFamilyTitle(
            context, "🛒", "[가족 보관함]", titleText
        )

        // ── 콘텐츠 요약 ───────────────────────────────────────
        val previewNames = productNames.take(3).joinToString(", ")
        // totalCount can exceed productNames.size. With totalCount 7, the preview shows three
        // names and " 외 4개".
        val extraCount = if (totalCount > 3) " 외 ${totalCount - 3}개" else ""
        val brandColor = NotificationStyleHelper.textColor(
            context, NotificationStyleHelper.UrgencyLevel.BRAND
        )
        // For five names A–E and totalCount 5, this gives "+5개  A, B, C 외 2개".
        val contentText = SpannableStringBuilder().apply {
            // appendColored is called inside with(NotificationStyleHelper) so that helper's
            // receiver is in scope.
            with(NotificationStyleHelper) { appendColored("+${totalCount}개  ", brandColor, bold = true) }
            append("$previewNames$extraCount")
        }

        // ── 빅 텍스트 상세 목록 (최대 5개 표시) ─────────────────
        val bigText = SpannableStringBuilder().apply {
            append("👨‍👩‍👧‍👦 ")
            with(NotificationStyleHelper) { appendColored(userName, brandColor, bold = true) }
            append("님이 새로운 식재료를 등록했습니다:\n\n")
            // Up to five names are listed, one per line, with no newline before the first.
            productNames.take(5).forEachIndexed { i, name ->
                if (i > 0) append("\n")
                append("🟢 ")
                // This call passes no color, only bold.
                with(NotificationStyleHelper) { appendColored(name, bold = true) }
            }
            // The overflow count comes from totalCount, not from the list size. With totalCount 8,
            // it adds "외 3개 제품".
            if (totalCount > 5) append("\n외 ${totalCount - 5}개 제품")
            append("\n\n탭하여 새로 등록된 제품과 유통기한을 확인하세요.")
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(
                NotificationStyleHelper.accentColor(NotificationStyleHelper.UrgencyLevel.BRAND)
            )
            .setLargeIcon(
                NotificationStyleHelper.createBrandBadgeIcon(
                    "가족 등록",
                    "+$totalCount",
                    userName.take(6)
                )
            )
            .setContentTitle(title)
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        nm.notify(baseId.toInt(), notification)
    }

    /**
     * 테스트 알림 - 가족 알림이 정상 작동하는지 확인용.
     */
    fun sendTestNotification(context: Context) {
        // Unlike the other methods, this one checks neither the preferences switch nor the
        // permission helper.
        ensureChannel(context)
        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        // DB에서 첫 번째 활성 제품을 가져옴 (없거나 실패하면 기본 텍스트)
        val sampleProduct = try {
            // use closes the Repository after reading all items, and the first item with ACTIVE
            // status becomes the sample.
            Repository(context).use { it.all() }.firstOrNull { it.status == ItemStatus.ACTIVE }
        } catch (_: Exception) {
            // Any failure while reading falls back to the sample text, so the test post is never
            // blocked.
            null
        }
        val sampleName = sampleProduct?.name ?: "매일 우유"

        // 클릭 시 보관함 화면 이동 (알림 라우팅 검증용)
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_NAVIGATE_TAB, "보관함")
            // The ID extra is added only when a real product was found, but the name is always
            // sent, including the fallback.
            sampleProduct?.let {
                putExtra(EXTRA_HIGHLIGHT_PRODUCT_ID, it.id)
            }
            putExtra(EXTRA_HIGHLIGHT_PRODUCT_NAME, sampleName)
        }
        // The request code TEST_NOTIFICATION_ID (399) is separate from the codes used by the
        // activity and product posts.
        val pendingIntent = PendingIntent.getActivity(
            context, TEST_NOTIFICATION_ID, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val brandColor = NotificationStyleHelper.textColor(
            context, NotificationStyleHelper.UrgencyLevel.BRAND
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(
                NotificationStyleHelper.accentColor(NotificationStyleHelper.UrgencyLevel.BRAND)
            )
            .setLargeIcon(
                NotificationStyleHelper.createBrandBadgeIcon(
                    "가족 공유",
                    "+2",
                    "테스트"
                )
            )
            .setContentTitle(
                NotificationStyleHelper.buildFamilyTitle(
                    context, "🛒", "[가족 보관함]", " 가족 알림 테스트 성공!"
                )
            )
            .setContentText(
                SpannableStringBuilder().apply {
                    // The sender name and count are fixed sample values. "외 1개" matches the "+2"
                    // badge above.
                    with(NotificationStyleHelper) { appendColored("엄마", brandColor, bold = true) }
                    append("님이 ")
                    with(NotificationStyleHelper) { appendColored("'$sampleName'", bold = true) }
                    append(" 외 1개를 등록했어요.")
                }
            )
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("🔔 가족 활동 알림이 정상적으로 동작합니다!\n\n" +
                        "가족이 새로운 식재료를 등록하거나 소비하면 실시간으로 상태바에 알림을 보내드릴게요 👨‍👩‍👧‍👦"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Uses a fixed ID, so repeated tests replace the previous test notification instead of
        // stacking.
        nm.notify(TEST_NOTIFICATION_ID, notification)
    }

    /** 테스트 알림 전용 고정 ID */
    const val TEST_NOTIFICATION_ID = 399
}
