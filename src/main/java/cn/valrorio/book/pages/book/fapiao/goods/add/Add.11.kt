package cn.valrorio.book.pages.book.fapiao.goods.add

import org.json.JSONArray
import org.json.JSONObject

private fun GoodsAddInfo.freeTypeText(): String {
    return when (freeType) {
        0 -> "正常税率"
        1 -> "出口免税或其他免税优惠政策"
        2 -> "不征增值税"
        else -> "普通零税率"
    }
}

private fun Map<String, Any?>.toGoodsAddInitialState(): GoodsAddInitialState {
    // "param" may be a map, a JSONObject or a JSON string; when it is absent or unreadable, the
    // top-level map is read as the record itself.
    val paramRecord = this["param"].asRecord() ?: this
    // "goods" wins over "info"; if neither is a readable record, an empty GoodsAddInfo is used.
    val info = (paramRecord["goods"].asRecord() ?: paramRecord["info"].asRecord())?.toGoodsAddInfo()
        ?: GoodsAddInfo()
    return GoodsAddInitialState(
        paramRecord["bookId"].asLong(),
        info,
    )
}

private fun Map<String, Any?>.toGoodsAddInfo(): GoodsAddInfo {
    return GoodsAddInfo(
        readField("id").asLong(),
        readField("goodsName").asText(),
        readField("goodsCode").asText(),
        readField("num").asText(),
        readField("taxRate").asText("0%").ifBlank { "0%" },
        readField("simCode").asText(),
        readField("goodsSimName").asText(),
        readField("taxMark").asBoolean(),
        readField("goodsPrice").asText(),
        readField("goodsUnit").asText(),
        readField("goodsType").asText(),
        readField("customCode").asText(),
        readField("useDiscount").asBoolean(),
        readField("discountType").asText("免税").ifBlank { "免税" },
        readField("freeType").asInt(),
        readField("className").asText(),
        readField("originPlace").asText(),
        readField("brandModel").asText(),
        readField("manuEnterprise").asText(),
        readField("comment").asText(),
    )
}

// Falls back to the "__" and "__ob_" prefixed forms of the key.
private fun Map<String, Any?>.readField(name: String): Any? {
    return this[name] ?: this["__$name"] ?: this["__ob_$name"]
}

// Accepts a map, a JSONObject or a JSON object string; anything else gives null.
private fun Any?.asRecord(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    return when (this) {
        is Map<*, *> -> entries.associate { entry -> entry.key.toString() to entry.value }
        is JSONObject -> toMapValue()
        is String -> {
            val text = trim()
            if (text.isEmpty()) {
                null
            } else {
                // Malformed text or a JSON array string gives null instead of throwing.
                runCatching { JSONObject(text).toMapValue() }.getOrNull()
            }
        }
        else -> null
    }
}

private fun Any?.asText(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    // toInt keeps the low 32 bits, so out-of-range values wrap: "4294967297" gives 1.
    return asLong(defaultValue.toLong()).toInt()
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

// "code" wins; "status" is used when "code" is missing or unreadable.
private fun Map<String, Any?>.responseCode(): Int {
    // With neither key readable, the code is 0.
    return this["code"].asLong(this["status"].asLong()).toInt()
}

private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    return this["msg"].asText(defaultValue).ifBlank { defaultValue }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    for (key in keys()) {
        // JSON null becomes Kotlin null here, so readField falls through to the "__" and "__ob_"
        // keys when the plain key holds null.
        map[key] = opt(key).toJsonValue()
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index -> opt(index).toJsonValue() }
}

private fun Any?.toJsonValue(): Any? {
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    return when (this) {
        is JSONObject -> toMapValue()
        is JSONArray -> toListValue()
        else -> this
    }
}
