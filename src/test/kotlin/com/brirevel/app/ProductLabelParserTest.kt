/*
 * Checks LabelParser.extractDatesFromText on label text. Several date formats, plus an O read in
 * place of a 0, must all give 15 March 2026. An expiry line is preferred over a manufacture date,
 * and a stated shelf period is added to the manufacture date. Text without any date gives an empty
 * list.
 */
package com.brirevel.app

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class ProductLabelParserTest {
    private fun read(text: String) = LabelParser.extractDatesFromText(text)
    private val march15 = listOf(LocalDate.of(2026, 3, 15))

    @Test
    fun readsTheExpiryDateInTheFormatsLabelsUse() {
        assertEquals(march15, read("소비기한 2026.03.15까지"))
        assertEquals(march15, read("유통기한: 2026년 3월 15일"))
        assertEquals(march15, read("소비기한 26. 3. 15"))
        assertEquals(march15, read("EXP 20260315"))
        assertEquals(march15, read("EXP 15/03/26"))
        assertEquals(march15, read("EXP 15 MAR 2026"))
        // OCR slips: a letter O read for 0.
        assertEquals(march15, read("소비기한 2O26.O3.15"))
    }

    @Test
    fun takesTheExpiryLineOverTheManufactureDateOrAddsTheStatedPeriod() {
        // The manufacture date is ignored when an expiry line is present.
        assertEquals(listOf(LocalDate.of(2026, 1, 9)), read("제조일자 2025.01.10\n소비기한 2026.01.09"))
        // 2025-01-10 plus 12 months gives 2026-01-10, whether or not a product name line comes
        // first.
        assertEquals(listOf(LocalDate.of(2026, 1, 10)), read("국산콩 두부\n제조일자 2025.01.10\n제조일로부터 12개월"))
        assertEquals(listOf(LocalDate.of(2026, 1, 10)), read("제조일자 2025.01.10\n제조일로부터 12개월"))
    }

    @Test
    fun textWithoutADateGivesNone() {
        assertEquals(emptyList<LocalDate>(), read("국산콩 두부 300g\n냉장 보관 0~10℃"))
        assertEquals(emptyList<LocalDate>(), read(""))
    }
}
