/*
 * Carries the result of reading one item, with defaults describing an on-device text read unless a
 * caller sets another method or source.
 */
package com.brirevel.app

import java.time.LocalDate

/**
 * Fields after rawText have defaults, so callers may pass only the read values.
 */
data class Analysis(
    val name: String,
    val category: Category,
    val storage: Storage,
    val dates: List<LocalDate>,
    val dateKind: DateKind,
    val rawText: String,
    val source: String = "휴대폰 글자 읽기",
    val warnings: List<String> = emptyList(),
    val method: AnalysisMethod = AnalysisMethod.DEVICE,
    val barcode: String? = null,
    val subtitle: String = "",
    val subCategory: String = "",
    val isChild: Boolean = false
)
