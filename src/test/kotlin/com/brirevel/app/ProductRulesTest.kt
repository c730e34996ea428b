package com.brirevel.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductRulesTest {
    @Test
    fun labelKeywordsDecideCategoryAndStorage() {
        fun read(text: String) = LabelParser.analyze(text).let { it.category to it.storage }
        assertEquals(Category.MEDICINE, read("타이레놀 500mg 해열 진통제").first)
        assertEquals(Category.COSMETIC, read("라운드랩 수분크림 80ml").first)
        assertEquals(Category.OTHER, read("피죤 섬유유연제 2.5L").first)
        // 정제수 (purified water) is not the medicine word 정제.
        assertEquals(Category.FOOD, read("정제수, 설탕, 사과농축액").first)
        assertEquals(Category.FOOD to Storage.FREEZER, read("냉동 만두 냉장 보관 금지 -18℃ 이하"))
        // 파스타 is food, not the pain patch 파스; a date's "-18" is not the freezer temperature.
        assertEquals(Category.FOOD, read("토마토 파스타 소스").first)
        assertEquals(Category.FOOD to Storage.FRIDGE, read("국산콩 두부 냉장 보관\n소비기한 2026-03-18"))
    }

    @Test
    fun childProductsByRuleWithTheAdultVetoFirst() {
        assertTrue(ChildProductClassifier.evaluateByRule("뽀로로 보리차"))
        assertFalse(ChildProductClassifier.evaluateByRule("어른용 두유"))
        // The AI's yes cannot beat an adult keyword, and a child keyword beats the AI's no.
        assertFalse(ChildProductClassifier.verify(aiIsChild = true, name = "카스 맥주"))
        assertTrue(ChildProductClassifier.verify(aiIsChild = false, name = "아이배냇 순 유아식"))
        assertTrue(ChildProductClassifier.verify(aiIsChild = true, name = "흰 우유"))
    }

    @Test
    fun subCategoryGuessFromTheName() {
        assertEquals("우유", ProductSubCategories.guess("서울우유 1L", Category.FOOD))
        assertEquals("진통/해열제", ProductSubCategories.guess("타이레놀 8정", Category.MEDICINE))
        assertEquals("", ProductSubCategories.guess("   ", Category.FOOD))
        assertEquals("🥛", ProductSubCategories.emojiFor("우유", Category.FOOD))
    }

    @Test
    fun barcodeCatalogueFindsBuiltInAndLearnedCodes() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("농심 신라면", BarcodeCatalog.find(" 8801043014785 ")!!.name)
        assertNull(BarcodeCatalog.find("1234567890123", context))

        BarcodeCatalog.learn(context, "1234567890123", " 국산 들기름 ", Category.FOOD, Storage.PANTRY, "")
        BarcodeCatalog.learn(context, "1234567890999", "  ", Category.FOOD, Storage.PANTRY)
        val learned = BarcodeCatalog.find("1234567890123", context)!!
        assertEquals("국산 들기름" to Storage.PANTRY, learned.name to learned.storage)
        // Learned codes live on the device: without a context only the built-in list is searched.
        assertNull(BarcodeCatalog.find("1234567890123"))
        assertNull(BarcodeCatalog.find("1234567890999", context))
        // A learned record takes precedence over the built-in one.
        BarcodeCatalog.learn(context, "8801043014785", "신라면 멀티팩", Category.FOOD, Storage.PANTRY, "라면")
        assertEquals("신라면 멀티팩", BarcodeCatalog.find("8801043014785", context)!!.name)
    }

    @Test
    fun expiryOrderingAndDaysLeft() {
        val today = LocalDate.of(2026, 3, 10)
        val items = listOf(15L, -2L, 0L, 3L).map { Product(name = "p$it", expiry = today.plusDays(it)) }
        val sorted = items.sortedWith(ExpiryComparator())
        assertEquals(listOf(-2, 0, 3, 15), sorted.map { it.daysLeft(today) })
        // Duplicate active items (same category, name and expiry) collapse into the first one.
        val twin = items[0].copy(id = "twin", name = " P15 ", note = "메모")
        val deduped = (items + twin).dedupeActive()
        assertEquals(4, deduped.size)
        assertEquals("메모", deduped.first { it.id == items[0].id }.note)
    }
}
