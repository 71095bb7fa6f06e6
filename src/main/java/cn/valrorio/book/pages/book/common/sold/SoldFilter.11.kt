package cn.valrorio.book.pages.book.common.sold

import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import org.json.JSONArray
import org.json.JSONObject

// Helpers that read loosely typed values, such as parsed JSON, into filter models.
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> this.mapNotNull { it.asMap() }
        is JSONArray -> buildList {
            for (i in 0 until this@asMapList.length()) {
                this@asMapList.opt(i).asMap()?.let { add(it) }
            }
        }
        else -> emptyList()
    }
}

private fun Any?.asStringList(): List<String> {
    // Blank entries are dropped, and a lone non-blank string is read as a one-item list.
    return when (this) {
        is List<*> -> this.mapNotNull { item -> item?.toString()?.takeIf { it.isNotBlank() } }
        is JSONArray -> buildList {
            for (i in 0 until this@asStringList.length()) {
                this@asStringList.opt(i)?.toString()?.takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }
        is String -> if (this.isBlank()) emptyList() else listOf(this)
        else -> emptyList()
    }
}

private fun Any?.toPersonFilterRefList(): List<PersonFilterRef> {
    return when (this) {
        is List<*> -> this.mapNotNull { it.toPersonFilterRefOrNull() }
        is JSONArray -> buildList {
            for (i in 0 until this@toPersonFilterRefList.length()) {
                this@toPersonFilterRefList.opt(i).toPersonFilterRefOrNull()?.let { add(it) }
            }
        }
        else -> emptyList()
    }
}

private fun Any?.toLinkBookFilterRefList(): List<LinkBookFilterRef> {
    return when (this) {
        is List<*> -> this.mapNotNull { it.toLinkBookFilterRefOrNull() }
        is JSONArray -> buildList {
            for (i in 0 until this@toLinkBookFilterRefList.length()) {
                this@toLinkBookFilterRefList.opt(i).toLinkBookFilterRefOrNull()?.let { add(it) }
            }
        }
        else -> emptyList()
    }
}

private fun Any?.toLinkBookFilterRefOrNull(): LinkBookFilterRef? {
    if (this is LinkBookFilterRef) return this
    val map = this.asMap() ?: return null
    val bookId = map["bookId"].asLong()
    val name = map["name"].asString()
    // A reference is kept when it has either a positive id or a non-blank name; {"bookId": 0,
    // "name": ""} yields null and the list readers drop it.
    if (bookId <= 0L && name.isBlank()) return null
    return LinkBookFilterRef(bookId, name)
}

private fun Any?.toPersonFilterRefOrNull(): PersonFilterRef? {
    if (this is PersonFilterRef) return this
    val map = this.asMap() ?: return null
    val name = map["name"].asString()
    // A name is required; a missing or non-numeric "userId" becomes 0.
    if (name.isBlank()) return null
    return PersonFilterRef(
        name,
        map["userId"].asLong()
    )
}

private fun Any?.toBrandFilterInfo(): BrandFilterInfo? {
    if (this is BrandFilterInfo) return this
    val map = this.asMap() ?: return null
    // Missing keys become empty strings, so null comes only from a value that is neither a
    // BrandFilterInfo nor readable as a map.
    return BrandFilterInfo(
        map["brand"].asString(),
        map["carBrandId"].asString(),
        map["series"].asString(),
        map["carSeriesId"].asString()
    )
}

// Falls back to "status" when "code" is missing or not numeric.
private fun Map<String, Any?>.responseCode(): Int {
    // {"code": "200"} gives 200, {"status": 1} gives 1, and with neither key the result is 0.
    return this["code"].asInt(this["status"].asInt())
}

// Converts a JSON object into plain maps and lists, with JSONObject.NULL as null.
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    keys().forEach { key ->
        val value = opt(key)
        result[key] = when (value) {
            // Without this, asString would turn a JSON null into the text "null", since
            // JSONObject.NULL is not Kotlin null.
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList(length()) {
        for (i in 0 until this@toListValue.length()) {
            when (val value = this@toListValue.opt(i)) {
                JSONObject.NULL -> add(null)
                is JSONObject -> add(value.toMap())
                is JSONArray -> add(value.toListValue())
                else -> add(value)
            }
        }
    }
}

private fun Any?.asString(default: String = ""): String {
    return when (this) {
        // Only null takes the default; an empty or blank string is returned as is.
        null -> default
        is String -> this
        else -> this.toString()
    }
}

/**
 * A number 12.9 becomes 12, but the string "12.9" fails to parse and gives the default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: default
        else -> default
    }
}

/**
 * Fractions truncate as in asLong; true and false read as 1 and 0.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}
