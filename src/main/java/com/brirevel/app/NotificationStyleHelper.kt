/*
 * Turns products with day-left counts into styled notification text and 192×192 large-icon
 * bitmaps. A day count maps to an urgency level, and the level selects a palette. The text
 * builders mix palette colors with neutral inks that follow night mode, using appendColored. The
 * icon builders either decode a photo (sampled, EXIF-corrected, center-cropped to a square) and
 * overlay a pill badge, or draw a gradient circle when no photo is usable. Nothing is cached: each
 * call reads the context's configuration and allocates new spans, paints and bitmaps.
 */
package com.brirevel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.exifinterface.media.ExifInterface
import java.io.File

/**
 * 알림창(펼침 영역)의 시각·색상·텍스트 스타일을 한곳에서 관리하는 유틸.
 *
 * - 제목/본문을 SpannableStringBuilder 로 강조(색/굵기)하고,
 * - 긴급도(CRITICAL/URGENT/WATCH/BRAND)별로 악센트 색을 통일하며,
 * - 펼침 큰 아이콘 비트맵을 코드로 렌더링한다(외부 디자인 에셋 불필요).
 */
object NotificationStyleHelper {

    /**
     * Ordered from most to least pressing; urgencyForDays is the only place shown that turns a day
     * count into a level.
     */
    enum class UrgencyLevel { CRITICAL, URGENT, WATCH, BRAND }

    /**
     * accent colors icon borders and pills; textLight or textDark is picked by night mode for
     * highlighted text; the two gradient colors fill the fallback icon; headerLabel is its top
     * label and a fallback middle label.
     */
    private data class Palette(
        val accent: Int,
        val textLight: Int,
        val textDark: Int,
        val gradStart: Int,
        val gradEnd: Int,
        val headerLabel: String
    )

    /**
     * Parses the hex strings into a new Palette on every call. The when must stay exhaustive, so a
     * new UrgencyLevel needs a branch here and in the dot mapping of buildExpiryBigText.
     */
    private fun palette(level: UrgencyLevel): Palette = when (level) {
        UrgencyLevel.CRITICAL -> Palette(
            Color.parseColor("#DC2626"), Color.parseColor("#C62828"), Color.parseColor("#FF7B72"),
            Color.parseColor("#F04438"), Color.parseColor("#B91C1C"), "긴급"
        )
        UrgencyLevel.URGENT -> Palette(
            Color.parseColor("#EA580C"), Color.parseColor("#C2410C"), Color.parseColor("#FFA94D"),
            Color.parseColor("#FB923C"), Color.parseColor("#C2410C"), "임박"
        )
        UrgencyLevel.WATCH -> Palette(
            Color.parseColor("#D97706"), Color.parseColor("#B45309"), Color.parseColor("#FBBF24"),
            Color.parseColor("#F59E0B"), Color.parseColor("#B45309"), "확인"
        )
        UrgencyLevel.BRAND -> Palette(
            Color.parseColor("#1F5142"), Color.parseColor("#1F5142"), Color.parseColor("#6EE7B7"),
            Color.parseColor("#2E7D63"), Color.parseColor("#1B4739"), "기한톡"
        )
    }

    /** 현재 다크모드 여부 */
    fun isNightMode(context: Context): Boolean =
        (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES

    /** 잔여 일수 기반 긴급도 */
    fun urgencyForDays(days: Int): UrgencyLevel = when {
        // Branches are tested top-down, so each bound is an inclusive upper limit: -2 and 0 give
        // CRITICAL, 3 gives URGENT, 7 gives WATCH, 8 gives BRAND.
        days <= 0 -> UrgencyLevel.CRITICAL // 당일 + 경과
        days <= 3 -> UrgencyLevel.URGENT   // D-1 ~ D-3
        days <= 7 -> UrgencyLevel.WATCH    // D-4 ~ D-7
        else -> UrgencyLevel.BRAND
    }

    /** 긴급도의 악센트 색 — 시스템 다크/라이트와 무관하게 사용 */
    fun accentColor(level: UrgencyLevel): Int = palette(level).accent

    /** 강조 텍스트 색 — 다크/라이트 모드에 따라 팔레트의 색을 고른다. */
    fun textColor(context: Context, level: UrgencyLevel): Int {
        // Night mode is read on every call, so the color follows the context's current
        // configuration rather than a stored value.
        val p = palette(level)
        return if (isNightMode(context)) p.textDark else p.textLight
    }

    // 본문 기본 글씨 색 (라이트=짙은 색, 다크=밝은 색의 중립색).
    private fun primaryInk(context: Context): Int =
        Color.parseColor(if (isNightMode(context)) "#F1F5F9" else "#1A211E")

    /**
     * Used for separators, overflow counts, the optional header note and storage labels, so they
     * recede next to primaryInk.
     */
    private fun secondaryInk(context: Context): Int =
        Color.parseColor(if (isNightMode(context)) "#94A3B8" else "#64748B")

    /** 색/굵기를 지정해 문자열을 이어 붙인다 */
    fun SpannableStringBuilder.appendColored(
        text: String,
        color: Int? = null,
        bold: Boolean = false
    ): SpannableStringBuilder {
        // start is taken before the append and end after it, so the spans cover exactly the new
        // text; SPAN_EXCLUSIVE_EXCLUSIVE keeps later appends from inheriting this color or weight.
        val start = length
        append(text)
        val end = length
        if (color != null) setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (bold) setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    /** 잔여일 태그(목록 한 줄용) — 예: [D-3] / [오늘 마감] / [2일 경과] */
    fun formatTag(days: Int): String = when {
        // -2 gives "2일 경과", 0 gives "오늘 마감", 5 gives "D-5"; negatives are negated so the count
        // reads as positive.
        days < 0 -> "${-days}일 경과"
        days == 0 -> "오늘 마감"
        else -> "D-$days"
    }

    /** 짧은 뱃지 표기(큰 아이콘용) — 예: D-3 / D-Day / 경과 */
    fun formatShortBadge(days: Int): String = when {
        // Every negative count collapses to one label without a number, which keeps the fixed-size
        // badge short.
        days < 0 -> "경과"
        days == 0 -> "D-Day"
        else -> "D-$days"
    }

    /** 임박 알림의 제목 — 긴급도/개수를 색과 굵기로 강조 */
    fun buildExpiryTitle(context: Context, due: List<Product>, isTest: Boolean = false): CharSequence {
        val testPrefix = if (isTest) "[테스트] " else ""
        // Counts and minimum are all taken from daysLeft; an empty list gives minDays 0, so the
        // title still uses the CRITICAL color.
        val expired = due.count { it.daysLeft() < 0 }
        val todayCnt = due.count { it.daysLeft() == 0 }
        val minDays = due.minOfOrNull { it.daysLeft() } ?: 0
        val level = urgencyForDays(minDays)
        val accent = textColor(context, level)
        val ink = primaryInk(context)

        val sb = SpannableStringBuilder()
        // Priority is expired, then due today, then the generic branch. With 2 expired among 4
        // items the title reports 2 and appends a total of 4.
        when {
            expired > 0 -> {
                sb.appendColored(
                    "🚨 ${testPrefix}기한 경과 ${expired}개!",
                    accent,
                    bold = true
                )
                // The total is added only when other items exist, so a list of nothing but expired
                // items shows one count.
                if (due.size > expired) sb.appendColored(" · 임박 포함 총 ${due.size}개", ink)
            }
            todayCnt > 0 -> {
                sb.appendColored("🚨 ${testPrefix}오늘 마감 ${todayCnt}개!", accent, bold = true)
                if (due.size > todayCnt) sb.appendColored(" (총 ${due.size}개 확인)", ink)
            }
            else -> {
                sb.appendColored("⏰ ${testPrefix}기한 임박 ${due.size}개", accent, bold = true)
                sb.appendColored("를 확인해 주세요", ink)
            }
        }
        return sb
    }

    /** 펼침 본문 첫 줄용 인라인(강조 태그 + 제품명). 제품명은 기본 글씨색, 구분자는 보조색 */
    fun buildExpirySummaryLine(context: Context, due: List<Product>): CharSequence {
        val primary = primaryInk(context)
        val secondary = secondaryInk(context)
        val sb = SpannableStringBuilder()
        // Only the first three products are listed; with 5 products the line ends with " 외 2개".
        // Names are bold only for items due today or past due.
        due.take(3).forEachIndexed { i, p ->
            if (i > 0) sb.appendColored("  ·  ", secondary)
            val days = p.daysLeft()
            val level = urgencyForDays(days)
            sb.appendColored("[${formatTag(days)}] ", textColor(context, level), bold = true)
            sb.appendColored(p.name, primary, bold = days <= 0)
        }
        if (due.size > 3) sb.appendColored(" 외 ${due.size - 3}개", secondary)
        return sb
    }

    /** 펼침 본문 — 제품별 긴급도 점, 잔여일 태그, 제품명, 보관 위치를 한 줄씩 표시 */
    fun buildExpiryBigText(
        context: Context,
        due: List<Product>,
        headerNote: String? = null
    ): CharSequence {
        val primary = primaryInk(context)
        val secondary = secondaryInk(context)
        val sb = SpannableStringBuilder()

        // 선택적 머리말 문구
        if (!headerNote.isNullOrBlank()) {
            sb.appendColored(headerNote, secondary)
            sb.append("\n\n")
        }

        // At most five lines, one per product, each starting with a colored dot for its own
        // urgency rather than the list's worst.
        due.take(5).forEachIndexed { i, p ->
            if (i > 0) sb.append("\n")
            val days = p.daysLeft()
            val level = urgencyForDays(days)
            val dot = when (level) {
                UrgencyLevel.CRITICAL -> "🔴"
                UrgencyLevel.URGENT -> "🟠"
                UrgencyLevel.WATCH -> "🟡"
                UrgencyLevel.BRAND -> "🟢"
            }
            sb.append("$dot ")
            sb.appendColored("[${formatTag(days)}] ", textColor(context, level), bold = true)
            sb.appendColored(p.name, primary, bold = true)
            // Storage label goes in parentheses in the secondary color, after the bold name.
            sb.appendColored(" (${p.storage.label})", secondary)
        }
        // Anything past five items is summarized on an extra line by count.
        if (due.size > 5) {
            sb.append("\n")
            sb.appendColored("외 ${due.size - 5}개 임박 제품 더 보기 ›", secondary)
        }
        return sb
    }

    /** 가족/공유 알림용 제목 — 하이라이트 부분만 브랜드 색으로 굵게 강조 */
    fun buildFamilyTitle(
        context: Context,
        emoji: String,
        highlightText: String,
        tailText: String = ""
    ): CharSequence {
        // Family titles always use the BRAND text color, whatever their content.
        val accent = textColor(context, UrgencyLevel.BRAND)
        val ink = primaryInk(context)
        val sb = SpannableStringBuilder()
        sb.append("$emoji ")
        sb.appendColored(highlightText, accent, bold = true)
        // tailText is appended with no separator, so the caller supplies any leading space.
        if (tailText.isNotEmpty()) {
            sb.appendColored(tailText, ink)
        }
        return sb
    }

    /**
     * 임박 알림 좌측 큰 아이콘(Large Icon) 비트맵.
     * - 대표 제품의 사진(앞면 사진, 비어 있으면 날짜 사진)이 있으면 정사각 썸네일 하단 중앙에 기한 뱃지를 합성
     * - 없으면 긴급도에 맞는 그라디언트 배경 뱃지 렌더링
     */
    fun createExpiryLargeIcon(product: Product?, daysLeft: Int, totalCount: Int): Bitmap {
        // Urgency comes from the daysLeft argument, not from the product, so the badge and colors
        // follow what the caller passes.
        val level = urgencyForDays(daysLeft)
        val palette = palette(level)
        val badgeText = formatShortBadge(daysLeft)

        // frontPhoto is used unless blank, then datePhoto; a null product yields an empty path and
        // skips straight to the gradient icon.
        val photo = product?.frontPhoto?.ifBlank { product.datePhoto } ?: ""
        if (photo.isNotBlank()) {
            val photoBmp = decodeOrientedSquare(photo, 192)
            // A failed decode returns null and falls through to the gradient icon instead of
            // failing.
            if (photoBmp != null) {
                return composePhotoWithBadge(photoBmp, badgeText, palette.accent)
            }
        }

        // Middle label: more than one item shows the total; otherwise the category label, or
        // headerLabel when product or category is null.
        val midLabel = if (totalCount > 1) "총 ${totalCount}개" else product?.category?.label ?: palette.headerLabel
        return createGradientBadgeIcon(palette.headerLabel, badgeText, midLabel, palette.gradStart, palette.gradEnd)
    }

    /**
     * 가족 알림/브랜드용 뱃지 아이콘. 사진이 있으면 사진에 뱃지를 합성하고, 없으면 그라디언트 뱃지를 그린다.
     */
    fun createBrandBadgeIcon(
        topLabel: String,
        centerText: String,
        bottomLabel: String = "",
        photoPath: String = ""
    ): Bitmap {
        // Always the BRAND palette, so these icons never carry urgency colors.
        val palette = palette(UrgencyLevel.BRAND)
        if (photoPath.isNotBlank()) {
            val photoBmp = decodeOrientedSquare(photoPath, 192)
            if (photoBmp != null) {
                return composePhotoWithBadge(photoBmp, centerText, palette.accent)
            }
        }
        return createGradientBadgeIcon(topLabel, centerText, bottomLabel, palette.gradStart, palette.gradEnd)
    }

    /** 사진을 둥근 사각형으로 그리고 악센트 테두리와 하단 기한 뱃지를 합성한다. 원본 비트맵은 재활용(recycle)된다. */
    private fun composePhotoWithBadge(source: Bitmap, badgeText: String, accentColor: Int): Bitmap {
        // Output size matches the 192 target used by decodeOrientedSquare, so the photo fills the
        // inset rect with only slight scaling.
        val w = 192
        val h = 192
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val cornerRadius = 38f
        // Inset by 6px so the 8px border, half of which falls outside the rect, stays inside the
        // bitmap.
        val rect = RectF(6f, 6f, w - 6f, h - 6f)
        val clip = Path().apply {
            addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
        }

        // The clip confines the photo and scrim to the rounded rect; the border and pill come
        // after restore so they are not clipped.
        canvas.save()
        canvas.clipPath(clip)
        
        // 사진 비트맵 렌더링
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // A null source rect stretches the whole photo into the 180×180 inset rect.
        canvas.drawBitmap(source, null, rect, paint)

        // 하단에 텍스트 위치를 위해 아래쪽 영역 그라디언트 어둡게 (Scrim)
        val scrimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Fades from transparent at 52% height (about y=100) to alpha-145 black at the bottom,
            // darkening the area behind the white badge text.
            shader = LinearGradient(
                0f, h * 0.52f, 0f, h.toFloat(),
                Color.TRANSPARENT,
                Color.argb(145, 0, 0, 0),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, h * 0.52f, w.toFloat(), h.toFloat(), scrimPaint)
        canvas.restore()

        // The source is recycled here, so callers must pass a bitmap they will not use again; both
        // callers pass a freshly decoded one.
        if (!source.isRecycled) source.recycle()

        // 테두리 스타일링
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 8f
            color = accentColor
        }
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint)

        // 하단 중앙 기한 뱃지 글자
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // Five or more characters (for example "D-Day") drop to 32px so the text fits the
            // pill.
            textSize = if (badgeText.length >= 5) 32f else 36f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val textWidth = textPaint.measureText(badgeText)
        // Text width plus 34px padding, clamped to 88..172; a 60px text gives a 94px pill.
        val pillWidth = (textWidth + 34f).coerceIn(88f, w - 20f)
        val pillHeight = 52f
        val pillLeft = (w - pillWidth) / 2f
        // 192 - 52 - 12 = 128, so the pill spans y 128..180, above the bottom edge.
        val pillTop = h - pillHeight - 12f
        
        val pillRect = RectF(pillLeft, pillTop, pillLeft + pillWidth, pillTop + pillHeight)
        
        // 알약형 배경
        val pillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accentColor
            style = Paint.Style.FILL
        }
        
        // 테두리 (하이라이트 효과)
        val pillOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }
        
        canvas.drawRoundRect(pillRect, pillHeight / 2f, pillHeight / 2f, pillPaint)
        canvas.drawRoundRect(pillRect, pillHeight / 2f, pillHeight / 2f, pillOutline)
        
        val fm = textPaint.fontMetrics
        // ascent is negative, so subtracting half of ascent+descent puts the glyphs' vertical
        // middle on the pill's center line.
        val baseline = pillRect.centerY() - (fm.ascent + fm.descent) / 2f
        canvas.drawText(badgeText, pillRect.centerX(), baseline, textPaint)

        return out
    }

    private fun createGradientBadgeIcon(
        topLabel: String,
        centerText: String,
        bottomLabel: String,
        gradStart: Int,
        gradEnd: Int
    ): Bitmap {
        val w = 192
        val h = 192
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // radius 92 leaves a 4px margin; the ring below sits 8px further in, at 84.
        val centerX = w / 2f
        val centerY = h / 2f
        val radius = w / 2f - 4f

        // 배경 원형 그라디언트
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient runs diagonally from the top-left corner to the bottom-right corner.
            shader = LinearGradient(
                0f, 0f, w.toFloat(), h.toFloat(),
                gradStart, gradEnd,
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawCircle(centerX, centerY, radius, bgPaint)

        // 외곽 링(Ring) 그리기
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3.0f
            color = Color.argb(65, 255, 255, 255)
        }
        canvas.drawCircle(centerX, centerY, radius - 8f, ringPaint)

        // 상단 타이틀 문구 (예: "임박")
        if (topLabel.isNotBlank()) {
            val topPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(230, 255, 255, 255)
                textSize = 25f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }
            // Fixed baseline at y=55 keeps the top label above the center text.
            canvas.drawText(topLabel, centerX, 55f, topPaint)
        }

        // 중앙 텍스트 (길이에 따라 폰트 크기 자동 조정)
        val baseTextSize = when {
            centerText.length <= 3 -> 56f
            centerText.length == 4 -> 48f
            else -> 42f
        }
        val mainPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = baseTextSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        val mtrs = mainPaint.fontMetrics
        // With a bottom label the center text sits at y=102, otherwise at y=108, leaving room for
        // the pill.
        val midYOffset = if (bottomLabel.isNotBlank()) 6f else 12f
        val finalCenterTextY = centerY + midYOffset
        val mainBaseline = finalCenterTextY - (mtrs.ascent + mtrs.descent) / 2f
        canvas.drawText(centerText, centerX, mainBaseline, mainPaint)

        // 하단 텍스트 알약형 뱃지 (카테고리나 개수 텍스트)
        if (bottomLabel.isNotBlank()) {
            val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 21f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }
            val subWidth = subPaint.measureText(bottomLabel)
            // Text plus 28px padding, capped at 148px; there is no minimum width.
            val subPillWidth = (subWidth + 28f).coerceAtMost(w - 44f)
            val subPillHeight = 30f
            // The pill spans y 144..174, below the center text.
            val subPillTop = h - 48f
            
            val subPillRect = RectF(centerX - subPillWidth / 2f, subPillTop, centerX + subPillWidth / 2f, subPillTop + subPillHeight)
            val subPillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(52, 0, 0, 0)
                style = Paint.Style.FILL
            }
            
            canvas.drawRoundRect(subPillRect, subPillHeight / 2f, subPillHeight / 2f, subPillPaint)
            
            val subFm = subPaint.fontMetrics
            val subBaseline = subPillRect.centerY() - (subFm.ascent + subFm.descent) / 2f
            canvas.drawText(bottomLabel, centerX, subBaseline, subPaint)
        }

        return out
    }

    /** 사진 파일을 샘플링 디코딩 후 EXIF 회전 보정 및 정사각 중앙 크롭. 실패 시 null */
    private fun decodeOrientedSquare(path: String, targetSize: Int): Bitmap? = runCatching {
        val file = File(path)
        if (!file.exists() || !file.isFile) return@runCatching null

        // Bounds-only pass reads the dimensions without allocating pixels; a non-image file leaves
        // them at zero or below and returns null.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return@runCatching null

        // 타겟 크기보다 큰 이미지는 OOM 방지를 위해 2의 거듭제곱 배율로 샘플링해 디코딩
        var inSampleSize = 1
        // Doubles the sample size while both halved dimensions still reach the target. For
        // 4000×3000 and 192 it stops at 8, because 3000/16 = 187 is below 192, so the decode is
        // about 500×375.
        while (options.outWidth / (inSampleSize * 2) >= targetSize &&
            options.outHeight / (inSampleSize * 2) >= targetSize
        ) {
            inSampleSize *= 2
        }

        val decodeOptions = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
        val raw = BitmapFactory.decodeFile(path, decodeOptions) ?: return@runCatching null

        // An EXIF read failure falls back to normal orientation instead of rejecting the photo.
        val orientation = runCatching {
            ExifInterface(path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

        val matrix = Matrix().apply {
            // Only these five values change the matrix; any other orientation leaves it as
            // identity, and the bitmap is used as decoded.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
            }
        }

        val rotated = if (!matrix.isIdentity) {
            Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true).also {
                // createBitmap can return the same instance, so raw is recycled only when a new
                // bitmap was made.
                if (it != raw) raw.recycle()
            }
        } else {
            raw
        }

        // 중앙 사각 크롭
        val side = minOf(rotated.width, rotated.height)
        val left = (rotated.width - side) / 2
        val top = (rotated.height - side) / 2
        val cropped = Bitmap.createBitmap(rotated, left, top, side, side)
        if (cropped != rotated) rotated.recycle()

        // Scales to exactly targetSize; the same identity check guards recycling of the cropped
        // bitmap.
        Bitmap.createScaledBitmap(cropped, targetSize, targetSize, true).also {
            if (it != cropped) cropped.recycle()
        }
    }.getOrNull()
}
