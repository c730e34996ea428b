/*
 * Describes one staple good with its aliases and default shelf life, and checks whether a product
 * name refers to it by case-insensitive substring match against any non-blank alias.
 */
package com.brirevel.app

import java.util.UUID

data class StapleItem(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val category: StapleCategory,
    val icon: String,
    val aliases: List<String>,
    val defaultShelfDays: Long,
    val defaultStorage: Storage = category.defaultStorage,
    val isCustom: Boolean = false
) {
    fun matches(productName: String): Boolean {
        val clean = productName.trim().lowercase()
        return aliases.any { alias ->
            val token = alias.trim().lowercase()
            // Short aliases skip names where the syllable belongs to another word.
            token.isNotBlank() && !when (token) {
                "파" -> !clean.contains("대파") && !clean.contains("쪽파") && !clean.contains("실파") &&
                    (!clean.contains("파") || clean.contains("파스타") || clean.contains("파프리카") || clean.contains("양파") || clean.contains("스파게티"))
                "김" -> !clean.contains("조미김") && !clean.contains("재래김") && !clean.contains("도시락김") &&
                    (!clean.contains("김") || clean.contains("김치") || clean.contains("김밥"))
                "햄" -> !clean.contains("햄") && !clean.contains("스팸") && !clean.contains("리챔")
                else -> !clean.contains(token)
            }
        }
    }
}
