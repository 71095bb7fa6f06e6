/*
 * Turns loosely typed response payloads (maps, org.json objects or JSON text) into violation
 * results, history records, status codes, messages and paging decisions. Every field read goes
 * through the record, recordList, text and int helpers at the bottom. Missing keys, JSON null and
 * wrong types come back as defaults there rather than as exceptions, so callers get empty strings,
 * zeros or empty lists for absent data.
 */
package cn.valrorio.discover.services

import org.json.JSONArray
import org.json.JSONObject

internal object BreakRulesParser {
    fun result(source: Map<String, Any?>): BreakRulesResult {
        // Fields may sit inside a "data" object or at the top level, and falling back to the map
        // itself accepts both shapes.
        val data = source.record("data") ?: source

        return BreakRulesResult(
            queryTime = data.text("queryTime"),
            count = int(data["count"]),
            totalScore = data.text("totalscore", "0"),
            totalPrice = data.text("totalprice", "0"),
            licensePrefix = data.text("lsprefix"),
            licenseNumber = data.text("lsnum"),
            violations = data.recordList("list").map { item ->
                BreakRulesViolation(
                    time = item.text("time"),
                    province = item.text("province"),
                    city = item.text("city"),
                    address = item.text("address"),
                    content = item.text("content"),
                    price = item.text("price", "0"),
                    score = item.text("score", "0"),
                    number = item.text("number"),
                    legalNumber = item.text("legalnum"),
                )
            },
        )
    }

    fun responseCode(source: Map<String, Any?>): Int {
        // "status" wins when it parses as a number; otherwise "code" is used, so {code: "200"}
        // gives 200 and neither key gives 0.
        return int(source["status"], int(source["code"]))
    }

    fun responseMessage(source: Map<String, Any?>, fallback: String): String {
        // A missing or whitespace-only "msg" falls through to "message" and then to the fallback,
        // because text() treats trimmed-empty strings as absent.
        return source.text("msg", source.text("message", fallback)).ifBlank { fallback }
    }

    fun historyRecords(value: Any?): List<BreakRulesHistoryRecord> {
        return value.recordList().map { item ->
            val user = item.record("user").orEmpty()
            val queryResult = item.record("result")
            val plate = item.text("licensePlate")
            // Without a nested "result", status is 0 and the message is empty; with one, the
            // item's own status, or "查询失败", is used when the payload has no message.
            BreakRulesHistoryRecord(
                id = item.text("id"),
                licensePlate = plate,
                status = item.text("status"),
                user = BreakRulesHistoryUser(
                    name = user.text("name"),
                    portraitUrl = user.text("portraitUrl"),
                ),
                date = item.text("date"),
                resultStatus = queryResult?.let(::responseCode) ?: 0,
                resultMessage = queryResult?.let { payload ->
                    responseMessage(payload, item.text("status", "查询失败"))
                }.orEmpty(),
                result = queryResult?.let(::result)?.withPlateFallback(plate),
            )
        }
    }

    fun isLastPage(pageInfo: Map<String, Any?>, recordCount: Int, pageSize: Int): Boolean {
        // An explicit flag, whether boolean, number or yes/no text, overrides any computation.
        pageInfo.booleanValue("isLastPage")?.let { return it }

        val currentPage = int(pageInfo["currentPage"], int(pageInfo["pageNum"], 1))
        val totalPages = int(pageInfo["totalPage"], int(pageInfo["pages"]))
        // With a page count, page 3 of 3 is last; without one, a short page such as 7 records for
        // pageSize 10 ends the list.
        if (totalPages > 0) {
            return currentPage >= totalPages
        }
        return recordCount < pageSize
    }

    /**
     * Keys are stringified with toString, and a string is parsed as a JSON object, giving null
     * when it is not valid JSON.
     */
    fun Any?.record(): Map<String, Any?>? {
        return when (this) {
            is Map<*, *> -> buildMap {
                forEach { (rawKey, rawValue) ->
                    put(rawKey.toString(), rawValue)
                }
            }

            is JSONObject -> buildMap {
                keys().forEach { key ->
                    put(key, opt(key))
                }
            }

            is String -> runCatching { JSONObject(this).record() }.getOrNull()
            else -> null
        }
    }

    /**
     * This and the extension both compile to a method taking one Object, so a distinct JVM name
     * avoids a signature clash.
     */
    @JvmName("recordOf")
    fun record(value: Any?): Map<String, Any?>? = value.record()

    private fun Map<String, Any?>.record(key: String): Map<String, Any?>? = this[key].record()

    private fun Map<String, Any?>.recordList(key: String): List<Map<String, Any?>> = this[key].recordList()

    /**
     * Elements that are not objects are dropped, so [1, {…}] yields a single map.
     */
    private fun Any?.recordList(): List<Map<String, Any?>> {
        return when (this) {
            is List<*> -> mapNotNull { it.record() }
            is JSONArray -> buildList {
                for (index in 0 until length()) {
                    opt(index).record()?.let(::add)
                }
            }

            is String -> runCatching { JSONArray(this).recordList() }.getOrDefault(emptyList())
            else -> emptyList()
        }
    }

    private fun Map<String, Any?>.text(key: String, fallback: String = ""): String {
        return when (val value = this[key]) {
            // JSONObject.NULL counts as missing, the same as a Kotlin null.
            null, JSONObject.NULL -> fallback
            is String -> value.trim().ifEmpty { fallback }
            is Number, is Boolean -> value.toString()
            else -> fallback
        }
    }

    /**
     * Numeric strings go through Double and are truncated, so " 3.9 " gives 3.
     */
    fun int(value: Any?, fallback: Int = 0): Int {
        return when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toDoubleOrNull()?.toInt() ?: fallback
            else -> fallback
        }
    }

    /**
     * Unrecognised values return null so callers can fall back; numeric 2 is true but the string
     * "2" is null.
     */
    private fun Map<String, Any?>.booleanValue(key: String): Boolean? {
        return when (val value = this[key]) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase()) {
                "1", "true", "yes" -> true
                "0", "false", "no" -> false
                else -> null
            }

            else -> null
        }
    }
}
