/*
 * Models a stored item with its expiry, storage and status, plus helpers that derive day counts,
 * registration labels and an estimated price. Registration helpers use registeredDate, which reads
 * createdAt in the system time zone; a createdAt of zero or less marks a record without a known
 * registration time.
 */
package com.brirevel.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

data class Product(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val category: Category = Category.FOOD,
    val storage: Storage = Storage.FRIDGE,
    val expiry: LocalDate,
    val dateKind: DateKind = DateKind.USE_BY,
    val quantity: Int = 1,
    val note: String = "",
    val frontPhoto: String = "",
    val datePhoto: String = "",
    val status: ItemStatus = ItemStatus.ACTIVE,
    val isPrivate: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val subCategory: String = "",       // 서브 카테고리 (없으면 빈 문자열)
    val ownerUserId: String = "",       // 소유 유저 ID (기본 빈 문자열)
    val isChild: Boolean = false        // 자녀 항목 여부
) {
    /**
     * Counts whole days from today to expiry, negative once expiry has passed; e.g. today March 1
     * and expiry March 4 gives 3.
     */
    fun daysLeft(today: LocalDate = LocalDate.now()): Int =
        ChronoUnit.DAYS.between(today, expiry).toInt()
    // 등록 달력 날짜만 (시각은 버림)
    // createdAt=0 (이전 데이터) → 2025-01-01
    fun registeredDate(zoneId: ZoneId = ZoneId.systemDefault()): LocalDate =
        if (createdAt > 0L) Instant.ofEpochMilli(createdAt).atZone(zoneId).toLocalDate() else LocalDate.of(2025, 1, 1)

    // "M월 d일 등록" 또는 "오늘/어제/N일 전 등록"
    fun registeredRelativeText(today: LocalDate = LocalDate.now()): String {
        if (createdAt <= 0L) return "이전 등록"
        val regDate = registeredDate()
        // Positive when registration is before today; e.g. registered March 1 and today March 4
        // gives 3, shown as "3일 전 등록".
        val diff = ChronoUnit.DAYS.between(regDate, today).toInt()
        return when {
            diff == 0 -> "오늘 등록"
            diff == 1 -> "어제 등록"
            diff in 2..7 -> "${diff}일 전 등록"
            // Reached when createdAt falls on a later calendar day than today.
            diff < 0   -> "최근 등록"
            else       -> regDate.format(DateTimeFormatter.ofPattern("M월 d일 등록"))
        }
    }
    // 오늘/어제 등록 = 신규
    fun isRecentlyAdded(today: LocalDate = LocalDate.now()): Boolean {
        if (createdAt <= 0L) return false
        val regDate = registeredDate()
        val diff = ChronoUnit.DAYS.between(regDate, today).toInt()
        return diff in 0..1
    }
    /**
     * A quantity of zero or less is priced as one unit.
     */
    fun estimatedPrice(): Int =
        PriceTracker.estimateUnitPrice(name, category) * quantity.coerceAtLeast(1)

    // 활성 항목 중복 판정 키 — category+name(공백 제거, 소문자)+expiry
    fun activeDedupeKey(): String =
        "${category.name}|${name.trim().lowercase()}|${expiry}"
}
