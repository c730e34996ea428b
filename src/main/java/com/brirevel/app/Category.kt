/*
 * Product categories, each pairing a Korean display label with an emoji.
 */
package com.brirevel.app

enum class Category(val label: String, val emoji: String) {
    FOOD("식품", "🥗"),
    MEDICINE("약품", "💊"), COSMETIC("화장품", "🧴"), OTHER("생활용품", "📦")
}
