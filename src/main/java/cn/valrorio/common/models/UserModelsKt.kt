/*
 * Reads loosely typed values, such as those parsed with org.json or held in plain maps, into
 * Kotlin types with fallbacks, and turns a UserInfo back into nested maps. Every reader first
 * folds JSONObject.NULL into null and then matches on the runtime type. Anything unmatched yields
 * the caller's default, null or an empty list instead of throwing. Nested JSON objects and arrays
 * are converted recursively into linked maps and lists through normalizeJsonValue, so callers see
 * only plain collections and scalars. toUserInfoMap relies on private toMapValue helpers that fill
 * absent nested parts with fixed placeholder values, keeping the map's shape the same.
 */
package cn.valrorio.common.models

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null for anything that is not a JSONObject or Map. Map keys are stringified and null
 * keys are dropped, so keys 1 and "1" collapse into one entry and the later one wins.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    return when (val value = normalizeJsonNull(this)) {
        null -> null
        is JSONObject -> value.toMap()
        is Map<*, *> -> value.entries.mapNotNull { (key, itemValue) ->
            key?.let { it.toString() to normalizeJsonValue(itemValue) }
        }.toMap()
        else -> null
    }
}

/**
 * Numbers and booleans are rendered with toString, so a Double 5.0 gives "5.0"; lists, maps and
 * any other type fall back to default.
 */
internal fun Any?.asString(default: String = ""): String {
    return when (val value = normalizeJsonNull(this)) {
        null -> default
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> default
    }
}

internal fun Any?.asTrimmedString(): String = asString("").trim()

/**
 * Numbers are truncated, so 3.9 gives 3, while the string "3.9" fails toLongOrNull and gives
 * default.
 */
internal fun Any?.asLong(default: Long = 0L): Long {
    return when (val value = normalizeJsonNull(this)) {
        null -> default
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: default
        else -> default
    }
}

/**
 * Follows the same rules as asLong; a numeric string outside the Int range fails toIntOrNull and
 * gives default.
 */
internal fun Any?.asInt(default: Int = 0): Int {
    return when (val value = normalizeJsonNull(this)) {
        null -> default
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        else -> default
    }
}

/**
 * Numbers are read through toInt, so 0.5 counts as false. Strings are matched after lowercasing,
 * so "YES" is true and "maybe" gives default.
 */
internal fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (val value = normalizeJsonNull(this)) {
        null -> default
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> default
        }
        else -> default
    }
}

/**
 * Each element goes through asString, so null or nested-object elements become empty strings
 * rather than being dropped. A bare string is not wrapped and gives an empty list.
 */
internal fun Any?.asStringList(): List<String> {
    return when (val value = normalizeJsonNull(this)) {
        null -> emptyList()
        is JSONArray -> value.toListValue().map { it.asString() }
        is List<*> -> value.map { it.asString() }
        is Array<*> -> value.map { it.asString() }
        else -> emptyList()
    }
}

/**
 * Always emits the same key set. Nested wholesale and finance keep only status, invoice keeps
 * status and body, and other fields are copied as stored.
 */
internal fun UserInfo.toUserInfoMap(): Map<String, Any?> = mapOf(
    "userId" to userId,
    "phone" to phone,
    "contactPhone" to contactPhone,
    "nickname" to nickname,
    "portraitUrl" to portraitUrl,
    "token" to token,
    "sessionId" to sessionId,
    "employeeId" to employeeId,
    "identity" to identity.toMapValue(),
    "wholesale" to mapOf("status" to wholesale.status),
    "vip" to vip.toMapValue(),
    "vipStatus" to vipStatus,
    "finance" to mapOf("status" to finance.status),
    "invoice" to mapOf("status" to invoice.status, "body" to invoice.body),
    "dyLiving" to dyLiving,
    "ksLiving" to ksLiving,
    "wxLiving" to wxLiving,
    "dyStatus" to dyStatus,
    "ksStatus" to ksStatus,
    "customizedImg" to customizedImg,
    "customizedDetection" to customizedDetection,
    "commandPwd" to commandPwd,
    "openAudio" to openAudio,
    "audioType" to audioType,
    "bigPic" to bigPic,
    "qFormat" to qFormat,
    "ignoreMsg" to ignoreMsg,
    "getContactsPermission" to getContactsPermission,
    "hideTrade" to hideTrade,
    "chengxin" to chengxin,
    "fuwu" to fuwu,
    "kaopu" to kaopu,
    "funcLimit" to funcLimit,
    "tabbars" to tabbars,
    "showFinance" to showFinance
)

private fun UserIdentity.toMapValue(): Map<String, Any?> = mapOf(
    "status" to status,
    "info" to info.toMapValue(),
    "contract" to contract.toMapValue()
)

/**
 * A null receiver still yields every key with empty-string values, so consumers see one shape
 * whether or not identity info exists.
 */
private fun IdentityInfo?.toMapValue(): Map<String, Any?> = mapOf(
    "name" to (this?.name ?: ""),
    "idcard" to (this?.idcard ?: ""),
    "endTime" to (this?.endTime ?: ""),
    "signature" to (this?.signature ?: "")
)

/**
 * When the contract is absent, esign and fadada default to false and status defaults to an empty
 * string.
 */
private fun IdentityContract?.toMapValue(): Map<String, Any?> = mapOf(
    "status" to (this?.status ?: ""),
    "esign" to (this?.esign ?: false),
    "fadada" to (this?.fadada ?: false)
)

private fun UserVip.toMapValue(): Map<String, Any?> = mapOf(
    "status" to status,
    "body" to body,
    "vipDays" to vipDays,
    "icon" to icon,
    "endTime" to endTime,
    "vid" to vid,
    "vinCount" to vinCount,
    "startTime" to startTime,
    "permission" to permission.toMapValue(),
    "id" to id,
    "nextVip" to nextVip
)

/**
 * When permission is null, the count fields default to 0 and the rest default to empty strings.
 */
private fun VipPermission?.toMapValue(): Map<String, Any?> = mapOf(
    "conditionPhotos" to (this?.conditionPhotos ?: ""),
    "pcPort" to (this?.pcPort ?: ""),
    "exportBill" to (this?.exportBill ?: ""),
    "myService" to (this?.myService ?: ""),
    "bookMembers" to (this?.bookMembers ?: 0),
    "carPhotos" to (this?.carPhotos ?: ""),
    "credentialsPhotos" to (this?.credentialsPhotos ?: ""),
    "approve" to (this?.approve ?: ""),
    "manageCount" to (this?.manageCount ?: 0),
    "importBill" to (this?.importBill ?: ""),
    "shopMembers" to (this?.shopMembers ?: 0)
)

private fun JSONObject.toMap(): Map<String, Any?> {
    // linkedMapOf keeps the keys in the order that JSONObject.keys() yields them.
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // Values are normalized, so nested objects and arrays become maps and lists and
        // JSONObject.NULL becomes null.
        map[key] = normalizeJsonValue(get(key))
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result.add(normalizeJsonValue(get(index)))
    }
    return result
}

// Recursively converts nested JSON objects and arrays into plain maps and lists.
private fun normalizeJsonValue(value: Any?): Any? {
    // Only JSONObject and JSONArray are converted; a Kotlin Map or List passes through as is, and
    // its contents are left untouched.
    return when (val normalized = normalizeJsonNull(value)) {
        null -> null
        is JSONObject -> normalized.toMap()
        is JSONArray -> normalized.toListValue()
        else -> normalized
    }
}

// Treats JSONObject.NULL the same as a Kotlin null.
private fun normalizeJsonNull(value: Any?): Any? {
    return if (value == null || value == JSONObject.NULL) null else value
}

// The same readers in the call form the model constructors use: asString(map["x"], default).
@JvmName("asMapCall") internal fun asMap(value: Any?): Map<String, Any?>? = value.asMap()
@JvmName("asStringCall") internal fun asString(value: Any?, default: String = ""): String = value.asString(default)
@JvmName("asTrimmedStringCall") internal fun asTrimmedString(value: Any?): String = value.asTrimmedString()
@JvmName("asLongCall") internal fun asLong(value: Any?, default: Long = 0L): Long = value.asLong(default)
@JvmName("asIntCall") internal fun asInt(value: Any?, default: Int = 0): Int = value.asInt(default)
@JvmName("asBooleanCall") internal fun asBoolean(value: Any?, default: Boolean = false): Boolean = value.asBoolean(default)
@JvmName("asStringListCall") internal fun asStringList(value: Any?): List<String> = value.asStringList()
