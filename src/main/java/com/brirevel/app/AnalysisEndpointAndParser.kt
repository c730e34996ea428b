/*
 * Turns a typed server address into a full analysis URL, checks that the result is a plain http or
 * https URL at /v1/analyze, and converts a cloud JSON reply into an Analysis with capped counts
 * and lengths.
 */
package com.brirevel.app

import java.net.URI
import java.time.LocalDate

import org.json.JSONObject

fun normalizeEndpoint(value: String): String {
    // Trailing slashes are dropped, so "host/" does not become "host//v1/analyze".
    val trimmed = value.trim().trimEnd('/')
    // Blank input gives an empty string, which then fails the host check in validAnalysisEndpoint.
    if (trimmed.isBlank()) return ""
    val withScheme = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "http://$trimmed"
    return if (withScheme.endsWith("/v1/analyze")) withScheme else "$withScheme/v1/analyze"
}

fun validAnalysisEndpoint(value: String): Boolean = runCatching {
    val uri = URI(normalizeEndpoint(value))
    // A failed require or a URISyntaxException is caught by runCatching, so the result is false.
    require(uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null)
    require(uri.scheme == "https" || uri.scheme == "http")
    require(uri.path == "/v1/analyze")
}.isSuccess

fun parseGeminiAnalysis(json: JSONObject): Analysis {
    val datesArray = json.getJSONArray("dates")
    // More than four dates throws, and duplicate dates collapse after parsing.
    require(datesArray.length() <= 4)
    val dates = (0 until datesArray.length()).map { LocalDate.parse(datesArray.getString(it)) }.distinct()
    val warningsArray = json.getJSONArray("warnings")
    require(warningsArray.length() <= 8)
    val parsedName = json.getString("name").take(100)
    // An unknown category name makes valueOf throw, so the whole parse fails.
    val parsedCategory = Category.valueOf(json.getString("category"))
    val subtitle = json.optString("subtitle", "").take(100)
    // A blank or missing subCategory falls back to a guess from the name and category.
    val subCategory = json.optString("subCategory", "").take(100)
        .ifBlank { ProductSubCategories.guess(parsedName, parsedCategory) }
    val dateEvidence = json.getString("dateEvidence").take(2000)
    // The model's isChild flag is passed to verify together with the text fields.
    val isChild = ChildProductClassifier.verify(
        json.optBoolean("isChild", false),
        parsedName,
        subtitle,
        subCategory,
        dateEvidence,
    )
    return Analysis(
        name = parsedName,
        category = parsedCategory,
        storage = Storage.valueOf(json.getString("storage")),
        dates = dates,
        dateKind = DateKind.valueOf(json.getString("dateKind")),
        rawText = dateEvidence,
        source = json.getString("model").take(80),
        method = AnalysisMethod.CLOUD,
        warnings = (0 until warningsArray.length()).map { warningsArray.getString(it).take(300) },
        subtitle = subtitle,
        subCategory = subCategory,
        isChild = isChild,
    )
}
