/*
 * Builds the product JSON that inventory sync uploads: enums by name, expiry through toString, and
 * isPrivate always false.
 */
package com.brirevel.app

import org.json.JSONObject

fun Product.syncJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("name", name)
    .put("category", category.name)
    .put("storage", storage.name)
    .put("expiry", expiry.toString())
    .put("dateKind", dateKind.name)
    .put("quantity", quantity)
    .put("note", note)
    .put("status", status.name)
    .put("isPrivate", false)
    .put("createdAt", createdAt)
    .put("subCategory", subCategory)
    .put("ownerUserId", ownerUserId)
    .put("isChild", isChild)
