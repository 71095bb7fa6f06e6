/*
 * Reads loosely shaped responses: a status code from a map, and a list of positive ids from lists,
 * arrays, JSON text, JSON objects or maps. extractValues flattens the input into candidate items,
 * and parseOne turns each item into a Long, using 0 for unreadable items so the filter drops them.
 * The file also exposes the shared PaymentService instance.
 */
package cn.valrorio.payment.services

import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.models.asText
import org.json.JSONArray
import org.json.JSONObject

val paymentService: PaymentService = PaymentService.getInstance()

/**
 * The "code" entry is read first, and the "status" entry's value is passed to asInt as its
 * fallback.
 */
internal fun Map<String, Any?>.responseCode(): Int = asInt(this["code"], asInt(this["status"]))

/**
 * For example, the text "[3, \"0\", \"12\"]" yields [3, 12], because "0" parses to 0 and is
 * dropped.
 */
internal fun Any?.parseSmsOmitIds(): List<Long> {
    return extractValues(this).mapNotNull { value ->
        parseOne(value).takeIf { it > 0L }
    }
}

/**
 * For example, (0, -2, 5) returns 5, and if no value is positive the result is 0.
 */
internal fun firstPositiveLong(vararg values: Long): Long = values.firstOrNull { it > 0L } ?: 0L

private fun extractValues(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value
        is Array<*> -> value.toList()
        is JSONArray -> value.toValueList()
        is JSONObject -> extractValues(value.toValueMap())
        is Map<*, *> -> {
            val source = linkedMapOf<String, Any?>()
            value.forEach { (key, item) -> source[key.toString()] = item }
            // The first non-null of list, data and rows is unwrapped; a map with none of these
            // becomes a single item for parseOne.
            val nested = source["list"] ?: source["data"] ?: source["rows"]
            if (nested == null) listOf(value) else extractValues(nested)
        }
        is String -> {
            val text = value.trim()
            when {
                // Malformed JSON text yields an empty list instead of throwing.
                text.startsWith("[") -> runCatching { JSONArray(text).toValueList() }.getOrDefault(emptyList())
                text.startsWith("{") -> runCatching { extractValues(JSONObject(text)) }.getOrDefault(emptyList())
                else -> listOf(value)
            }
        }
        else -> emptyList()
    }
}

private fun parseOne(value: Any?): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> {
            val text = value.trim()
            // Plain digits are tried first, then the text is parsed as a JSON object, and anything
            // else gives 0.
            text.toLongOrNull() ?: runCatching { JSONObject(text) }.getOrNull()?.let(::parseOne) ?: 0L
        }
        is Map<*, *> -> {
            val source = linkedMapOf<String, Any?>()
            value.forEach { (key, item) -> source[key.toString()] = item }
            // storeId is tried first, with id passed to asText as its fallback.
            asText(source["storeId"], asText(source["id"])).toLongOrNull() ?: 0L
        }
        is JSONObject -> parseOne(value.toValueMap())
        else -> 0L
    }
}

private fun JSONArray.toValueList(): List<Any?> = (0 until length()).map(this::opt)

private fun JSONObject.toValueMap(): Map<String, Any?> = keys().asSequence().associateWith(this::opt)

// The same readers in the call form the service uses: responseCode(response), parseSmsOmitIds(value).
@JvmName("responseCodeOf") internal fun responseCode(response: Map<String, Any?>): Int = response.responseCode()
@JvmName("parseSmsOmitIdsOf") internal fun parseSmsOmitIds(value: Any?): List<Long> = value.parseSmsOmitIds()
@JvmName("getPaymentServiceCall") fun getPaymentService() = paymentService
