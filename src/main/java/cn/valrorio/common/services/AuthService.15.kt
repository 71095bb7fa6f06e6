package cn.valrorio.common.services

import cn.valrorio.common.models.UserInfo
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.core.database.entities.ShopEntity
import cn.valrorio.core.database.entities.UserEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads "code" first and falls back to "status"; when neither holds a number or numeric string the
 * result is 0.
 */
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"]))

/**
 * A missing, null or whitespace-only "msg" yields defaultValue.
 */
private fun message(map: Map<String, Any?>, defaultValue: String): String = asString(map["msg"]).ifBlank { defaultValue }

/**
 * Accepts both an already converted map and a raw JSONObject, which is converted recursively; any
 * other type, including null, gives null.
 */
private fun mapValue(map: Map<String, Any?>, key: String): Map<String, Any?>? = when (val value = map[key]) {
    is Map<*, *> -> @Suppress("UNCHECKED_CAST") { value as Map<String, Any?> }
    is JSONObject -> toMap(value)
    else -> null
}

/**
 * Items that are not objects are dropped silently, so the result may be shorter than the source
 * array; a missing key gives an empty list.
 */
private fun listValue(map: Map<String, Any?>, key: String): List<Map<String, Any?>> = when (val value = map[key]) {
    is List<*> -> value.mapNotNull {
        when (it) {
            is Map<*, *> -> @Suppress("UNCHECKED_CAST") { it as Map<String, Any?> }
            else -> null
        }
    }
    is JSONArray -> buildList {
        for (index in 0 until value.length()) {
            val item = value.opt(index)
            if (item is JSONObject) add(toMap(item))
        }
    }
    else -> emptyList()
}

private fun asString(value: Any?): String = when (value) {
    // JSON null is a sentinel object, not Kotlin null, so it must be matched explicitly or
    // toString would yield the text "null".
    null, JSONObject.NULL -> ""
    is String -> value
    else -> value.toString()
}

/**
 * Fractional numbers are truncated, so 3.9 becomes 3; a string such as "3.9" fails to parse and
 * yields defaultValue.
 */
private fun asLong(value: Any?, defaultValue: Long = 0): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: defaultValue
    else -> defaultValue
}

/**
 * Numbers outside the Int range wrap rather than clamp, because toInt keeps only the low 32 bits.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: defaultValue
    else -> defaultValue
}

/**
 * Only the exact strings "true" and "1" count as true; "TRUE", "yes" or "0" are all false, and
 * defaultValue applies only to non-string, non-number values.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value == "true" || value == "1"
    else -> defaultValue
}

/**
 * Recursively turns JSON containers into Kotlin maps and lists and JSON null into null, so callers
 * only ever see plain Kotlin types.
 */
private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMap(value)
    is JSONArray -> buildList {
        repeat(value.length()) { index ->
            add(normalizeJsonValue(value.opt(index)))
        }
    }
    else -> value
}

/**
 * Maps and lists are re-encoded as JSON text rather than using Kotlin's toString form, so stored
 * raw columns stay parseable.
 */
private fun stringifyJsonValue(value: Any?): String = when (value) {
    null, JSONObject.NULL -> ""
    is JSONObject -> value.toString()
    is JSONArray -> value.toString()
    is Map<*, *> -> JSONObject(value).toString()
    is List<*> -> JSONArray(value).toString()
    else -> value.toString()
}

private fun toJson(config: SafetyVerifyConfig): JSONObject = JSONObject()
    .put("command", config.command)
    .put("password", config.password)
    .put("time", config.time)
    .put("finger", config.finger)

private fun toJson(user: UserInfo): JSONObject = JSONObject()
    .put("userId", user.userId)
    .put("phone", user.phone)
    .put("contactPhone", user.contactPhone)
    .put("nickname", user.nickname)
    .put("portraitUrl", user.portraitUrl)
    .put("token", user.token)
    .put("sessionId", user.sessionId)
    .put("employeeId", user.employeeId)
    .put("commandPwd", user.commandPwd)
    .put("openAudio", user.openAudio)
    .put("audioType", user.audioType)
    .put("bigPic", user.bigPic)
    .put("qFormat", user.qFormat)
    .put("customizedImg", user.customizedImg)
    .put("customizedDetection", user.customizedDetection)
    .put("hideTrade", user.hideTrade)
    .put("chengxin", user.chengxin)
    .put("fuwu", user.fuwu)
    .put("kaopu", user.kaopu)
    .put("funcLimit", user.funcLimit)
    .put("showFinance", user.showFinance)
    .put("dyLiving", user.dyLiving)
    .put("ksLiving", user.ksLiving)
    .put("wxLiving", user.wxLiving)
    .put("dyStatus", user.dyStatus)
    .put("ksStatus", user.ksStatus)
    .put("vipStatus", user.vipStatus)
    .put("getContactsPermission", user.getContactsPermission)
    .put("tabbars", JSONArray(user.tabbars))
    .put("ignoreMsg", JSONArray(user.ignoreMsg))

/**
 * The map follows the key order of json.keys(), which JSONObject does not guarantee to match the
 * source text.
 */
private fun toMap(json: JSONObject): Map<String, Any?> = buildMap {
    json.keys().forEach { key ->
        put(key, normalizeJsonValue(json.opt(key)))
    }
}

/**
 * Booleans are stored as 1 or 0 integer columns; when the top-level vipStatus is blank, the status
 * from the nested vip object is used instead.
 */
private fun toUserEntity(user: UserInfo): UserEntity = UserEntity(
    userId = user.userId,
    phone = user.phone,
    nickname = user.nickname,
    portraitUrl = user.portraitUrl,
    token = user.token,
    sessionId = user.sessionId,
    userJson = toJson(user).toString(),
    shenfenzhengStatus = user.identity.status,
    shenfenzhengName = user.identity.info?.name ?: "",
    shenfenzhengNo = user.identity.info?.idcard ?: "",
    shenfenzhengEndTime = user.identity.info?.endTime ?: "",
    shenfenzhengSignature = user.identity.info?.signature ?: "",
    vipStatus = user.vipStatus.ifBlank { user.vip.status },
    vipIcon = user.vip.icon,
    vipEndTime = user.vip.endTime,
    financeStatus = user.finance.status,
    invoiceStatus = user.invoice.status,
    dyStatus = user.dyStatus,
    ksStatus = user.ksStatus,
    showFinance = if (user.showFinance) 1 else 0,
    hideTrade = if (user.hideTrade) 1 else 0,
    ksLiving = if (user.ksLiving) 1 else 0,
    dyLiving = if (user.dyLiving) 1 else 0,
    vipBody = user.vip.body,
    vipVid = user.vip.vid,
    vipDays = user.vip.vipDays,
    bigPic = if (user.bigPic) 1 else 0,
    qFormat = if (user.qFormat) 1 else 0,
    funcLimit = if (user.funcLimit) 1 else 0,
    vinCount = user.vip.vinCount,
    vinStartTime = user.vip.startTime,
    vipPermission = user.vip.permission?.toString()?.let { JSONObject().put("raw", it).toString() } ?: "",
    vipId = user.vip.id,
    vipNextJson = user.vip.nextVip,
)

/**
 * Missing or unparsable ids become 0 rather than failing, so several malformed rows can share
 * bookId 0.
 */
private fun toBookEntity(map: Map<String, Any?>, userId: Long, sortOrder: Int): BookEntity = BookEntity(
    userId = userId,
    bookId = asLong(map["bookId"]),
    bookName = asString(map["bookName"]),
    bookType = asString(map["bookType"]),
    bookRole = asString(map["bookRole"]),
    roleName = asString(map["roleName"]),
    managerRole = if (asBoolean(map["managerRole"])) 1 else 0,
    contactCount = asInt(map["contactCount"]),
    stockCount = asInt(map["stockCount"]),
    adjustPrice = if (asBoolean(map["adjustPrice"])) 1 else 0,
    owner = stringifyJsonValue(map["owner"]),
    sortOrder = sortOrder,
    raw = stringifyJsonValue(map),
)

private fun toBooksetEntity(map: Map<String, Any?>, userId: Long, sortOrder: Int): BooksetEntity = BooksetEntity(
    userId = userId,
    bsId = asLong(map["bsId"]),
    name = asString(map["name"]),
    members = asInt(map["members"]),
    uid = asLong(map["uid"]),
    role = asString(map["role"]),
    date = asString(map["date"]),
    sortOrder = sortOrder,
    raw = stringifyJsonValue(map),
)

private fun toShopEntity(map: Map<String, Any?>, userId: Long, sortOrder: Int): ShopEntity = ShopEntity(
    userId = userId,
    storeId = asLong(map["storeId"]),
    storeName = asString(map["storeName"]),
    storeNumber = asString(map["storeNumber"]),
    contactCount = asInt(map["contactCount"]),
    stockCount = asInt(map["stockCount"]),
    vipStatus = asString(map["vipStatus"]),
    sharePrize = if (asBoolean(map["sharePrize"])) 1 else 0,
    sortOrder = sortOrder,
    raw = stringifyJsonValue(map),
)

/**
 * Single shared instance exposed at top level.
 */
val authService = AuthService.getInstance()
