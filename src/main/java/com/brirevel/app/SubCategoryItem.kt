/*
 * Pairs a subcategory name and emoji with its Category.
 */
package com.brirevel.app

data class SubCategoryItem(
    val name: String,
    val emoji: String,
    val category: Category
)
