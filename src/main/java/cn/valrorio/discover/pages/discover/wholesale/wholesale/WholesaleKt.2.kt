package cn.valrorio.discover.pages.discover.wholesale.wholesale

import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asString
import org.json.JSONObject

// Entries with no brand, series or id text at all are dropped.
private fun List<Map<String, Any?>>.normalizeBrandList(): List<WholesaleBrandItem> {
    return mapNotNull { item ->
        val brand = item.pickText("brand", "brandName", "pinpai")
        val series = item.pickText("series", "seriesName", "chexi")
        val carSeriesId = item.pickText("carSeriesId", "chexiId")
        val carBrandId = item.pickText("carBrandId", "pinpaiId")
        // Any one of the four is enough to keep the entry, so an id-only entry survives with blank
        // brand and series.
        if (brand.isBlank() && series.isBlank() && carSeriesId.isBlank() && carBrandId.isBlank()) {
            null
        } else {
            WholesaleBrandItem(
                carSeriesId = carSeriesId,
                carBrandId = carBrandId,
                brand = brand,
                series = series,
            )
        }
    }
}

// First non-blank text found under the given keys, in order, or "".
private fun Map<String, Any?>.pickText(vararg keys: String): String {
    // Earlier keys win, but a blank value falls through, so brand "" with brandName "X" gives "X".
    return keys.firstNotNullOfOrNull { key ->
        this[key].routeText().takeIf { it.isNotBlank() }
    }.orEmpty()
}

/**
 * Blank items are dropped, so the result can be shorter than the input list.
 */
private fun Any?.routeStringList(): List<String> {
    return asListValue(this)
        .mapNotNull { item -> item.routeText().takeIf { it.isNotBlank() } }
}

// Loosely typed value as trimmed text; null, JSONObject.NULL and empty text give defaultValue.
private fun Any?.routeText(defaultValue: String = ""): String {
    // Numbers and booleans never fall back to defaultValue, so 0 gives "0".
    return when (this) {
        null -> defaultValue
        // JSONObject.NULL is a sentinel object, not Kotlin null, so it needs its own branch.
        JSONObject.NULL -> defaultValue
        is String -> trim().ifEmpty { defaultValue }
        is Number, is Boolean -> toString()
        else -> asString().trim().ifEmpty { defaultValue }
    }
}
