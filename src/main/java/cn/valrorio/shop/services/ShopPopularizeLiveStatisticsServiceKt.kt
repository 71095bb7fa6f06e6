@file:JvmName("ShopPopularizeLiveStatisticsServiceKt")

package cn.valrorio.shop.services

import org.json.JSONArray
import org.json.JSONObject

val shopPopularizeLiveStatisticsService: ShopPopularizeLiveStatisticsService =
    ShopPopularizeLiveStatisticsService.getInstance()

internal fun Map<String, Any?>.toLiveStatisticsPoint(): LiveStatisticsPoint =
    LiveStatisticsPoint(
        date = this["date"].asString(),
        type = this["type"].asString(),
        value = this["value"].asString(),
    )

/**
 * "code" wins, and "status" is used only when "code" is absent or non-numeric. For example
 * {"status": 200} gives 200, and {"code": "x"} gives the status value or 0.
 */
internal fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

private fun Any?.asMap(): Map<String, Any?>? =
    when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject ->
            keys().asSequence().associateWith { key ->
                val value = opt(key)
                // JSONObject.NULL becomes Kotlin null, so it falls through to the same defaults as
                // a missing key.
                if (value == JSONObject.NULL) {
                    null
                } else {
                    value
                }
            }
        else -> null
    }

internal fun Any?.asMapList(): List<Map<String, Any?>> =
    when (this) {
        is List<*> -> mapNotNull { item -> item.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asMap() }
        else -> emptyList()
    }

/**
 * Null, maps, lists and any other type give the default.
 */
private fun Any?.asString(default: String = ""): String =
    when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }

private fun Any?.asInt(default: Int = 0): Int =
    when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
