package cn.valrorio.book.pages.book.car.profit_details

import cn.valrorio.common.models.BillDetail
import org.json.JSONArray
import org.json.JSONObject

// Loose-value conversion helpers for the profit details page, plus trace and date helpers for bill details.
private fun isDoneStatus(status: String, isCost: Boolean): Boolean {
    val text = status.trim()
    if (text.isBlank()) return false
    // The negated status contains the positive one ("未付清" contains "付清"), so it must be excluded
    // explicitly or an unpaid bill would count as done.
    return if (isCost) {
        (text == "已付清" || text.contains("付清")) && !text.contains("未付清")
    } else {
        (text == "已收清" || text.contains("收清")) && !text.contains("未收清")
    }
}

private fun traceSummary(bill: BillDetail): String {
    return "billId=${bill.billId} car=${tracePreview(bill.carSystem)} img=${if (bill.carImage.first.isNotBlank()) 1 else 0} mileage=${bill.vehicleMileage} allCost=${bill.allCost.name}/${bill.allCost.value} allSale=${bill.allSale.name}/${bill.allSale.value} cost=${bill.costList.size} sale=${bill.saleList.size} profitDetails=${bill.profitSetting.profitDetails.size} getcar=${bill.getcarPersonInfo.userId}:${bill.getcarPersonInfo.name} salePerson=${bill.salePersonInfo.userId}:${bill.salePersonInfo.name}"
}

private fun tracePreview(value: String, maxLength: Int = 18): String {
    // A 20-character value becomes its first 18 characters plus "...".
    if (value.length <= maxLength) return value
    return value.take(maxLength) + "..."
}

private fun splitDate(value: String): String {
    return value.split(" ").firstOrNull().orEmpty()
}

private fun asMapValue(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
        is JSONObject -> value.keys().asSequence().associateWith { key -> value.opt(key) }
        is String -> {
            val raw = value.trim()
            if (raw.startsWith("{") && raw.endsWith("}")) {
                runCatching {
                    JSONObject(raw).keys().asSequence().associateWith { key -> JSONObject(raw).opt(key) }
                }.getOrNull()
            } else {
                null
            }
        }
        else -> null
    }
}

private fun asListValue(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value
        is JSONArray -> (0 until value.length()).map { value.opt(it) }
        is String -> {
            val raw = value.trim()
            if (raw.startsWith("[") && raw.endsWith("]")) {
                runCatching {
                    val arr = JSONArray(raw)
                    (0 until arr.length()).map { arr.opt(it) }
                }.getOrDefault(emptyList())
            } else {
                emptyList()
            }
        }
        else -> emptyList()
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        // JSONObject.NULL is treated like null; maps, lists and other objects also fall back to
        // the default.
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asStringList(value: Any?): List<String> {
    // Items that convert to blank, including nested objects, are dropped.
    return asListValue(value).mapNotNull { item -> asString(item).takeIf { it.isNotBlank() } }
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    // "1,234" becomes 1234, but "12.5" fails toLongOrNull and returns the default, while the
    // Number 12.5 becomes 12.
    return when (value) {
        is Number -> value.toLong()
        is String -> value.replace(",", "").trim().toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    // Truncates the Long to Int, so values outside the Int range wrap instead of falling back to
    // the default.
    return asLong(value, defaultValue.toLong()).toInt()
}

private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double {
    return when (value) {
        is Number -> value.toDouble()
        is String -> value.replace(",", "").trim().toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    // Numbers are truncated first, so 1.9 counts as true; any String yields true or false and
    // never the default.
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        is String -> value.trim().lowercase() == "true" || value.trim() == "1"
        else -> defaultValue
    }
}

/**
 * Returns null, not zero, for blank or unparseable text, so callers can tell missing from 0.
 */
private fun parseStrictNumber(value: String): Double? {
    val text = value.replace(",", "").trim()
    if (text.isBlank()) return null
    return text.toDoubleOrNull()
}
