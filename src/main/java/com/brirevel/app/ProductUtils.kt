@file:JvmName("ProductKt")

package com.brirevel.app

import java.time.LocalDate

private val MULTI_SPACE_REGEX = Regex("\\s+")

/**
 * Returns the first ACTIVE product whose normalized name and expiry match, skipping [excludeProductId].
 */
fun findDuplicateInPantry(
    name: String,
    expiry: LocalDate?,
    activeProducts: List<Product>,
    excludeProductId: String? = null,
): Product? {
    val normalized = normalizeDuplicateName(name)
    // 이름이 비어있거나(공백 제외 후 없음), 소비기한 날짜조차 아무것도 정해지지 않음(null) - 둘 중 하나라도 조건 성립하면 중복 판정 금지.
    if (normalized.isBlank() || expiry == null) return null
    // The first match in list order is returned.
    return activeProducts.firstOrNull { p ->
        p.status == ItemStatus.ACTIVE &&
            p.id != excludeProductId &&
            p.expiry == expiry &&
            normalizeDuplicateName(p.name) == normalized
    }
}

/**
 * activeDedupeKey가 같은 ACTIVE 물품을 한 칸으로 합침(대표 1개 + 나머지 제거).
 * 중복 행을 지울 때는 대표에 비어 있는 메모·사진·세부 분류만 보강하고, isChild는 둘 중 하나라도 참이면 유지한다.
 * ACTIVE가 아닌 항목은 그대로 둔다.
 */
fun List<Product>.dedupeActive(): List<Product> {
    val out = ArrayList<Product>(size)
    val absorbIndex = HashMap<String, Int>()
    for (p in this) {
        if (p.status != ItemStatus.ACTIVE) {
            out.add(p)
            continue
        }
        val k = p.activeDedupeKey()
        if (k !in absorbIndex) {
            // This is an index into out, not this list, so the first occurrence keeps its position
            // and later duplicates are dropped.
            absorbIndex[k] = out.size
            out.add(p)
        } else {
            val i = absorbIndex[k]!!
            val first = out[i]
            // Other fields stay from the first item, and each blank field takes the value of the
            // earliest later duplicate that has one.
            out[i] = first.copy(
                note = first.note.ifBlank { p.note },
                frontPhoto = first.frontPhoto.ifBlank { p.frontPhoto },
                datePhoto = first.datePhoto.ifBlank { p.datePhoto },
                subCategory = first.subCategory.ifBlank { p.subCategory },
                isChild = first.isChild || p.isChild,
            )
        }
    }
    return out
}

fun normalizeDuplicateName(raw: String): String {
    // All whitespace is removed, not collapsed: " Green  Tea " and "greentea" both give
    // "greentea".
    return raw.trim().replace(MULTI_SPACE_REGEX, "").lowercase()
}
