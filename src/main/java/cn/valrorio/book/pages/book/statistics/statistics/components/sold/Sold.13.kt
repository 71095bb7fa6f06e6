package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import cn.valrorio.common.models.BrandFilterInfo

// Accepts either a BrandFilterInfo or a loosely typed map with the same fields.
private fun Any?.toBrandFilterInfo(): BrandFilterInfo? {
    if (this is BrandFilterInfo) return this
    val m = this.asMap() ?: return null
    return BrandFilterInfo(
        brand = m["brand"].asString(),
        carBrandId = m["carBrandId"].asString(),
        series = m["series"].asString(),
        carSeriesId = m["carSeriesId"].asString()
    )
}

private fun org.json.JSONObject.toMapValue(): Map<String, Any?> {
    // A linked map keeps keys in the order keys() returns them.
    val out = linkedMapOf<String, Any?>()
    val it = keys()
    while (it.hasNext()) {
        val key = it.next()
        when (val raw = opt(key)) {
            // JSONObject.NULL is a sentinel object, not null, so it is turned into Kotlin null for
            // callers' null checks.
            org.json.JSONObject.NULL -> out[key] = null
            is org.json.JSONObject -> out[key] = raw.toMapValue()
            is org.json.JSONArray -> out[key] = raw.toListValue()
            else -> out[key] = raw
        }
    }
    return out
}

private fun org.json.JSONArray.toListValue(): List<Any?> {
    // Nested arrays and objects convert recursively; an empty array gives an empty list.
    return (0 until length()).map { index ->
        when (val raw = opt(index)) {
            org.json.JSONObject.NULL -> null
            is org.json.JSONObject -> raw.toMapValue()
            is org.json.JSONArray -> raw.toListValue()
            else -> raw
        }
    }
}
