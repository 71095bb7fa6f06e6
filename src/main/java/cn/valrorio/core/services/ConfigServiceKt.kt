/*
 * Converts loosely typed config values (Kotlin maps and lists, org.json objects and arrays, or
 * JSON text) into plain Kotlin maps and lists with string keys. The two module-internal entry
 * points delegate to toConfigMap and normalizeConfigJsonValue, which recurse so that nested JSON
 * becomes nested maps and lists and JSONObject.NULL becomes null.
 */
@file:JvmName("ConfigServiceKt")

package cn.valrorio.core.services

import org.json.JSONArray
import org.json.JSONObject

val configService: ConfigService = ConfigService.getInstance()
@JvmName("getConfigServiceCall") fun getConfigService() = configService

/**
 * Returns null for any other type, and for a string that is not a JSON object, because the parse
 * failure is caught.
 */
internal fun asConfigMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to normalizeConfigJsonValue(v) }
    is JSONObject -> toConfigMap(value)
    is String -> runCatching { toConfigMap(JSONObject(value)) }.getOrNull()
    else -> null
}

/**
 * Items that cannot become maps are dropped, so the text [{"a":1},5] yields a one-element list
 * holding the map {a=1}.
 */
internal fun asConfigMapList(value: Any?): List<Map<String, Any?>>? = when (value) {
    is List<*> -> value.mapNotNull { asConfigMap(it) }
    is JSONArray -> buildList {
        for (i in 0 until value.length()) {
            val item = asConfigMap(value.opt(i))
            if (item != null) add(item)
        }
    }
    is String -> runCatching { JSONArray(value) }.getOrNull()?.let { asConfigMapList(it) }
    else -> null
}

private fun toConfigMap(value: JSONObject): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = value.keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = normalizeConfigJsonValue(value.opt(key))
    }
    return result
}

private fun normalizeConfigJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> toConfigMap(value)
    is JSONArray -> buildList {
        for (i in 0 until value.length()) {
            add(normalizeConfigJsonValue(value.opt(i)))
        }
    }
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to normalizeConfigJsonValue(v) }
    is List<*> -> value.map(::normalizeConfigJsonValue)
    else -> value
}
