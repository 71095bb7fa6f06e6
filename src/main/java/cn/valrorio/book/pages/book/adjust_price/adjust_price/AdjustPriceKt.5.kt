package cn.valrorio.book.pages.book.adjust_price.adjust_price

import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.cost.CostRow
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.sale.SaleRow
import cn.valrorio.common.utils.Uni
import org.json.JSONArray
import org.json.JSONObject

/**
 * "price".inputId(2) gives "price_2".
 */
private fun String.inputId(index: Int): String = "${this}_$index"

private fun sanitizePriceInput(raw: String, inputType: Int, precision: Int): String {
    // Empty or whitespace-only input returns an empty string without a toast.
    var clean = raw.replace("\\s".toRegex(), "")
    if (clean.isEmpty()) return ""

    val dotIndex = clean.indexOf('.')
    // Only one trailing character is removed, so with precision 2 the input "1.234" becomes
    // "1.23".
    if (dotIndex >= 0 && clean.length - dotIndex - 1 > precision) {
        Uni.showToast("最多精确到小数点后${precision}位数")
        clean = clean.dropLast(1)
    }

    // Text that is not a number, such as ".", gives null and skips both range checks.
    val number = clean.toDoubleOrNull()
    if (isYuanType(inputType)) {
        // Yuan amounts are capped at 999.99; a larger value loses its last character, so "1000"
        // becomes "100".
        if (number != null && number > 999.99) {
            Uni.showToast("金额太大啦，以万元为单位")
            return clean.dropLast(1)
        }
    } else if (number != null && number > 100.0) {
        Uni.showToast("已超过百分比最大值100%")
        return clean.dropLast(1)
    }
    return clean
}

private fun Map<String, Any?>.toRouteState(): AdjustPriceRouteState {
    val payload = routeSource()
    return AdjustPriceRouteState(
        isBook = payload["isBook"].asBoolean(true),
        storeId = (payload["storeId"] ?: payload["routeStoreId"]).asLong()
    )
}

// Route arguments may be nested under one of several wrapper keys; fall back to the map itself.
private fun Map<String, Any?>.routeSource(): Map<String, Any?> {
    return this["param"].asMap() ?: this["params"].asMap() ?: this["rawParam"].asMap()
    ?: this["data"].asMap() ?: this["pageParams"].asMap() ?: this
}

private fun List<Any?>.toAdjustPriceRouteIds(): List<Long> {
    // Ids are de-duplicated and keep their first-seen order.
    return flatMap { it.toAdjustPriceIdList() }
        .distinct()
}

private fun Any?.toAdjustPriceIdList(): List<Long> {
    return when (this) {
        is Number -> listOf(toLong())
        is String -> parseAdjustPriceIdString(this)
        is JSONArray -> (0 until length()).flatMap { opt(it).toAdjustPriceIdList() }
        is JSONObject -> listOfNotNull(idFromRouteMap(toMapValue()))
        is Map<*, *> -> listOfNotNull(
            idFromRouteMap(entries.mapNotNull { (key, value) -> key?.toString()?.let { it to value } }.toMap())
        )
        else -> emptyList()
    }
}

// Takes the first id found under the known id keys, in priority order.
private fun idFromRouteMap(row: Map<String, Any?>): Long? {
    return listOf("billId", "sbId", "id", "carId").firstNotNullOfOrNull { key ->
        row[key].toAdjustPriceIdList().firstOrNull()
    }
}

// Accepts a JSON array, a JSON object or a comma separated list of ids.
private fun parseAdjustPriceIdString(value: String): List<Long> {
    val text = value.trim()
    if (text.isBlank()) return emptyList()
    if (text.startsWith("[") && text.endsWith("]")) {
        // Malformed JSON yields no ids instead of throwing.
        return runCatching { JSONArray(text).toAdjustPriceIdList() }.getOrDefault(emptyList())
    }
    if (text.startsWith("{") && text.endsWith("}")) {
        return runCatching { JSONObject(text).toAdjustPriceIdList() }.getOrDefault(emptyList())
    }
    // Entries that are not whole numbers are skipped, so "1, x,3" gives [1, 3].
    return text.split(",").mapNotNull { it.trim().toLongOrNull() }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "y", "yes" -> true
            "0", "false", "n", "no" -> false
            else -> defaultValue
        }

        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Int -> this
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Long -> this
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    // JSONObject.NULL gives the default instead of the text "null".
    return this?.takeIf { it != JSONObject.NULL }?.toString() ?: defaultValue
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries
            .mapNotNull { (key, value) -> key?.toString()?.let { it to value.toJsonValue() } }
            .toMap()

        is JSONObject -> toMapValue()
        is String -> toRouteMap()
        else -> null
    }
}

private fun Any?.asListValue(): List<Any?> {
    return when (this) {
        is JSONArray -> toListValue()
        is List<*> -> map { it.toJsonValue() }
        is String -> toRouteArray()
        else -> emptyList()
    }
}

/**
 * Converts JSON objects and arrays into plain maps and lists at every depth; entries with null
 * keys are dropped.
 */
private fun Any?.toJsonValue(): Any? {
    return when {
        this == null || this == JSONObject.NULL -> null
        this is JSONObject -> toMapValue()

        this is JSONArray -> toListValue()
        this is Map<*, *> -> mapNotNull { (key, value) ->
            key?.toString()?.let { it to value.toJsonValue() }
        }.toMap()
        this is List<*> -> map { it.toJsonValue() }
        else -> this
    }
}

internal fun Any?.toRequestValue(): Any? {
    return when {
        this == null || this == JSONObject.NULL -> null
        // A CostRow sends only its name and the name of allMoney, without the value a SaleRow
        // sends.
        this is CostRow -> mapOf(
            "name" to name, "allMoney" to mapOf("name" to allMoney.name)
        )
        this is SaleRow -> mapOf(
            "name" to name,
            "allMoney" to mapOf("name" to allMoney.name, "value" to allMoney.value)
        )
        this is JSONObject -> toMapValue().mapValues { (_, value) ->
            value.toRequestValue()
        }
        this is JSONArray -> toListValue().map { value ->
            value.toRequestValue()
        }
        this is Map<*, *> -> mapNotNull { (key, value) ->
            key?.toString()?.let { it to value.toRequestValue() }
        }.toMap()
        this is List<*> -> map { value ->
            value.toRequestValue()
        }
        else -> this
    }
}

// Non-positive values count as missing.
internal fun Long?.orZero(fallback: Long): Long {
    // With fallback 7, both 0 and -5 give 7.
    return this?.takeIf { it > 0L } ?: fallback
}
