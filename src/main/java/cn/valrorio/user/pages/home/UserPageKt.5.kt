package cn.valrorio.user.pages.home

import org.json.JSONArray
import org.json.JSONObject

// 说明：“我的”页面数据解析辅助函数。

/**
 * 规范状态文案，未知状态统一为“未开通”。
 */
private fun String.statusBadgeText(): String =
    when (trim()) {
        "已开通" -> "已开通"
        "已过期" -> "已过期"
        else -> "未开通"
    }

/**
 * 安全转 Int，兼容 Number/String。
 */
private fun Any?.asInt(): Int = when (this) {
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: 0
    else -> 0
}

/**
 * 安全转 String，空值统一返回空串。
 */
private fun Any?.asStringValue(): String {
    return this?.toString().orEmpty()
}

/**
 * 把任意结构转成“对象数组”。
 */
private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asObjectMapOrNull() }
    is JSONArray -> buildList {
        for (i in 0 until length()) {
            // Elements that are not objects are skipped, so the result can be shorter than
            // length().
            opt(i).asObjectMapOrNull()?.let(::add)
        }
    }
    is String -> runCatching {
        // Text that does not parse as a JSON array gives an empty list instead of throwing.
        JSONArray(this).asMapList()
    }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * 读取统一响应里的业务码。
 */
private fun Map<String, Any?>.responseCode(): Int {
    val code = this["code"].asInt()
    // A missing, non-numeric or zero "code" falls back to "status", so {"status":200} still counts
    // as success.
    return if (code != 0) code else this["status"].asInt()
}

/**
 * 读取统一响应里的错误信息。
 */
private fun Map<String, Any?>.errorMessage(): String {
    val msg = this["msg"].asStringValue()
    if (msg.isNotBlank()) return msg
    val message = this["message"].asStringValue()
    return if (message.isNotBlank()) message else "获取数据失败"
}

/**
 * 读取响应里的 data 数组，业务码非 200 时返回空列表。
 */
private fun Map<String, Any?>.liveItems(): List<Map<String, Any?>> {
    if (responseCode() != 200) return emptyList()
    return this["data"].asMapList()
}

/**
 * 读取响应里的 data.list，业务码非 200 时返回空列表。
 */
private fun Map<String, Any?>.liveAccountList(): List<Map<String, Any?>> {
    if (responseCode() != 200) return emptyList()
    // A "data" that is not an object becomes an empty map, so a missing "list" yields an empty
    // list instead of failing.
    return this["data"].asObjectMap()["list"].asMapList()
}

/**
 * 安全转对象 Map。
 */
private fun Any?.asObjectMap(): Map<String, Any?> = asObjectMapOrNull() ?: emptyMap()

/**
 * 尝试转对象 Map，失败返回 null。
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asObjectMapOrNull(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> this as Map<String, Any?>
    is JSONObject -> toMapValue()
    is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
    else -> null
}

/**
 * 把 JSONObject 转为普通 Kotlin Map。
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val out = linkedMapOf<String, Any?>()
    val iter = keys()
    while (iter.hasNext()) {
        val key = iter.next()
        // Nested values are normalized too, leaving only Map and List in the result.
        out[key] = opt(key).normalizeJsonValue()
    }
    return out
}

/**
 * 把 JSONArray 转为普通 List。
 */
private fun JSONArray.toListValue(): List<Any?> {
    val out = mutableListOf<Any?>()
    for (i in 0 until length()) {
        out += opt(i).normalizeJsonValue()
    }
    return out
}

/**
 * 递归规范化 JSON 值，避免 JSONObject/JSONArray 混入。
 */
private fun Any?.normalizeJsonValue(): Any? = when (val value = this) {
    // JSONObject.NULL is turned into a real null so later asStringValue reads it as empty text.
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMapValue()
    is JSONArray -> value.toListValue()
    else -> value
}

/**
 * 把商品字典映射为直播参数（price 取自 money）。
 */
private fun Map<String, Any?>.toLiveParam(): Map<String, Any?> = mapOf(
    "payId" to "",
    "zhiboId" to this["zhiboId"].asStringValue(),
    "name" to this["name"].asStringValue(),
    "price" to this["money"].asStringValue(),
    "status" to this["status"].asStringValue(),
    "endTime" to this["endTime"].asStringValue()

)
