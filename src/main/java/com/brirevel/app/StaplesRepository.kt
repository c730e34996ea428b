/*
 * Stores the staple list as one JSON array string in shared preferences, under a key suffixed with
 * the current account scope so each scope has its own list. Every mutator reads the whole list
 * with getAllStaples, edits it in memory and writes it all back with saveAllStaples.
 * evaluateStaples touches no storage: it keeps only active, unexpired products and pairs each
 * staple with its name matches.
 */
package com.brirevel.app

import android.content.Context
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object StaplesRepository {
    private const val PREFS_NAME = "staples_prefs"
    private const val KEY_USER_STAPLES = "user_staples_json"

    /**
     * The key is rebuilt on every call, so a scope change between calls reads and writes a
     * different list.
     */
    private fun scopedKey(context: Context): String =
        "${KEY_USER_STAPLES}_${AccountSession.scope(context)}"

    fun getAllStaples(context: Context): List<StapleItem> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = scopedKey(context)
        // A missing key gives an empty list, not an error.
        val jsonString = prefs.getString(key, null) ?: return emptyList()
        
        val list = mutableListOf<StapleItem>()
        try {
            val arr = JSONArray(jsonString)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val catStr = obj.optString("category", StapleCategory.SAUCE.name)
                // An unknown or missing category name falls back to SAUCE rather than failing the
                // parse.
                val cat = runCatching { StapleCategory.valueOf(catStr) }.getOrDefault(StapleCategory.SAUCE)
                
                val storageStr = obj.optString("storage", cat.defaultStorage.name)
                // Storage falls back to the category's default storage, both when absent and when
                // unrecognized.
                val storage = runCatching { Storage.valueOf(storageStr) }.getOrDefault(cat.defaultStorage)
                
                val aliasesArr = obj.optJSONArray("aliases")
                val aliases = mutableListOf<String>()
                if (aliasesArr != null) {
                    for (j in 0 until aliasesArr.length()) {
                        aliases.add(aliasesArr.getString(j))
                    }
                }
                
                // A staple stored with no aliases gets its own name as its only alias.
                list.add(
                    StapleItem(
                        id = obj.getString("id"),
                        name = obj.getString("name"),
                        category = cat,
                        icon = obj.optString("icon", cat.emoji),
                        aliases = if (aliases.isEmpty()) listOf(obj.getString("name")) else aliases,
                        defaultShelfDays = obj.optLong("defaultShelfDays", 30L),
                        defaultStorage = storage,
                        isCustom = obj.optBoolean("isCustom", false)
                    )
                )
            }
        } catch (_: Exception) {
            // One malformed entry, such as a missing id or name, discards the whole list, not just
            // that entry.
            return emptyList()
        }
        return list
    }

    fun saveAllStaples(context: Context, list: List<StapleItem>) {
        val arr = JSONArray()
        list.forEach { item ->
            val obj = JSONObject().apply {
                put("id", item.id)
                put("name", item.name)
                put("category", item.category.name)
                put("icon", item.icon)
                put("aliases", JSONArray(item.aliases))
                put("defaultShelfDays", item.defaultShelfDays)
                put("storage", item.defaultStorage.name)
                put("isCustom", item.isCustom)
            }
            arr.put(obj)
        }
        // apply updates the in-memory preferences at once, so an immediate getAllStaples already
        // sees this list.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(scopedKey(context), arr.toString())
            .apply()
    }

    fun addStaples(context: Context, newItems: List<StapleItem>) {
        val current = getAllStaples(context).toMutableList()
        newItems.forEach { item ->
            if (current.none { it.id == item.id || it.name == item.name }) {
                current.add(item)
            }
        }
        saveAllStaples(context, current)
    }

    fun saveCustomStaple(context: Context, item: StapleItem) {
        val current = getAllStaples(context).toMutableList()
        // Removes every entry sharing the id or the name, so a different staple with the same name
        // is dropped too; the item ends up last.
        current.removeAll { it.id == item.id || it.name == item.name }
        current.add(item)
        saveAllStaples(context, current)
    }

    fun deleteStaple(context: Context, stapleId: String) {
        val current = getAllStaples(context).toMutableList()
        current.removeAll { it.id == stapleId }
        saveAllStaples(context, current)
    }

    fun addAliasToStaple(context: Context, stapleId: String, newAlias: String) {
        val current = getAllStaples(context).toMutableList()
        val index = current.indexOfFirst { it.id == stapleId }
        if (index >= 0) {
            val item = current[index]
            val trimmed = newAlias.trim()
            // Blank or already present aliases (case-sensitive) change nothing and nothing is
            // written.
            if (trimmed.isNotBlank() && !item.aliases.contains(trimmed)) {
                current[index] = item.copy(aliases = item.aliases + trimmed)
                saveAllStaples(context, current)
            }
        }
    }

    fun evaluateStaples(
        staples: List<StapleItem>,
        activeProducts: List<Product>,
        today: LocalDate = LocalDate.now()
    ): List<StapleMatchInfo> {
        // A product with 0 days left is kept; one with -1 is dropped.
        val validPantry = activeProducts.filter { 
            it.status == ItemStatus.ACTIVE && it.daysLeft(today) >= 0 
        }
        
        // Every staple yields one result in input order, even with no matches, and a product may
        // match several staples.
        return staples.map { staple ->
            val matches = validPantry.filter { product ->
                staple.matches(product.name)
            }
            StapleMatchInfo(staple, matches, today)
        }
    }
}
