/*
 * Four staple sections, each with a display title, an emoji, and the default storage and product
 * category for its items.
 */
package com.brirevel.app

enum class StapleCategory(val title: String, val emoji: String, val defaultStorage: Storage, val defaultProductCategory: Category) {
    SAUCE("양념 · 소스", "🍶", Storage.PANTRY, Category.FOOD),
    FRESH("필수 식재료", "🥚", Storage.FRIDGE, Category.FOOD),
    PANTRY("간편 · 저장식품", "🍜", Storage.PANTRY, Category.FOOD),
    LIVING("생활 · 주방용품", "📦", Storage.PANTRY, Category.OTHER)
}
