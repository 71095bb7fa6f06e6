package cn.valrorio.common.services

import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.models.BooksetLink
import cn.valrorio.common.models.UserIdentity
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.models.UserVip
import cn.valrorio.common.models.VipPermission
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.core.database.entities.UserEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * One shared instance is handed out by getUserService.
 */
private val userService = UserService.instance

fun getUserService(): UserService {
    return userService
}

fun UserInfo.toUserEntity(): UserEntity {
    return UserEntity(
        userId = userId,
        phone = phone,
        nickname = nickname,
        portraitUrl = portraitUrl,
        token = token,
        sessionId = sessionId,
        userJson = toJson().toString(),
        identityStatus = identity.status,
        identityName = identity.info?.name.orEmpty(),
        identityIdcard = identity.info?.idcard.orEmpty(),
        identityEndTime = identity.info?.endTime.orEmpty(),
        identitySignature = identity.info?.signature.orEmpty(),
        vipStatus = vipStatus.ifBlank { vip.status },
        vipIcon = vip.icon,
        vipEndTime = vip.endTime,
        financeStatus = finance.status,
        invoiceStatus = invoice.status,
        dyStatus = dyStatus,
        ksStatus = ksStatus,
        showFinance = if (showFinance) 1 else 0,
        hideTrade = if (hideTrade) 1 else 0,
        ksLiving = if (ksLiving) 1 else 0,
        dyLiving = if (dyLiving) 1 else 0,
        vipBody = vip.body,
        vid = vip.vid,
        vipDays = vip.vipDays,
        bigPic = if (bigPic) 1 else 0,
        qFormat = if (qFormat) 1 else 0,
        funcLimit = if (funcLimit) 1 else 0,
        vinCount = vip.vinCount,
        vipStartTime = vip.startTime,
        vipPermissionJson = vip.permission?.toJson()?.toString().orEmpty(),
        vipId = vip.id,
        nextVip = vip.nextVip
    )
}

private fun UserInfo.toJson(): JSONObject {
    return JSONObject()
        .put("userId", userId)
        .put("phone", phone)
        .put("contactPhone", contactPhone)
        .put("nickname", nickname)
        .put("portraitUrl", portraitUrl)
        .put("token", token)
        .put("sessionId", sessionId)
        .put("employeeId", employeeId)
        .put("identity", identity.toJson())
        .put("wholesale", JSONObject().put("status", wholesale.status))
        .put("vip", vip.toJson())
        .put("vipStatus", vipStatus)
        .put("finance", JSONObject().put("status", finance.status))
        .put("invoice", JSONObject().put("status", invoice.status).put("body", invoice.body))
        .put("dyLiving", dyLiving)
        .put("ksLiving", ksLiving)
        .put("wxLiving", wxLiving)
        .put("dyStatus", dyStatus)
        .put("ksStatus", ksStatus)
        .put("customizedImg", customizedImg)
        .put("customizedDetection", customizedDetection)
        .put("commandPwd", commandPwd)
        .put("openAudio", openAudio)
        .put("audioType", audioType)
        .put("bigPic", bigPic)
        .put("qFormat", qFormat)
        .put("ignoreMsg", JSONArray(ignoreMsg))
        .put("getContactsPermission", getContactsPermission)
        .put("hideTrade", hideTrade)
        .put("chengxin", chengxin)
        .put("fuwu", fuwu)
        .put("kaopu", kaopu)
        .put("funcLimit", funcLimit)
        .put("tabbars", JSONArray(tabbars))
        .put("showFinance", showFinance)
}

private fun UserIdentity.toJson(): JSONObject {
    return JSONObject()
        .put("status", status)
        .put("info", JSONObject()
            .put("name", info?.name.orEmpty())
            .put("idcard", info?.idcard.orEmpty())
            .put("endTime", info?.endTime.orEmpty())
            .put("signature", info?.signature.orEmpty())
        )
        .put("contract", JSONObject()
            .put("status", contract?.status.orEmpty())
            .put("esign", contract?.esign ?: false)
            .put("fadada", contract?.fadada ?: false)
        )
}

private fun UserVip.toJson(): JSONObject {
    return JSONObject()
        .put("status", status)
        .put("body", body)
        .put("vipDays", vipDays)
        .put("icon", icon)
        .put("endTime", endTime)
        .put("vid", vid)
        .put("vinCount", vinCount)
        .put("startTime", startTime)
        .put("permission", permission?.toJson() ?: JSONObject())
        .put("id", id)
        .put("nextVip", nextVip)
}

private fun VipPermission.toJson(): JSONObject {
    return JSONObject()
        .put("conditionPhotos", conditionPhotos)
        .put("pcPort", pcPort)
        .put("exportBill", exportBill)
        .put("myService", myService)
        .put("bookMembers", bookMembers)
        .put("carPhotos", carPhotos)
        .put("credentialsPhotos", credentialsPhotos)
        .put("approve", approve)
        .put("manageCount", manageCount)
        .put("importBill", importBill)
        .put("shopMembers", shopMembers)
}

fun BookEntity.toBookModel(): Book {
    val book = Book(
        userId = userId,
        bookId = bookId,
        bookName = bookName,
        bookType = bookType,
        bookRole = bookRole,
        managerRole = managerRole == 1,
        roleName = roleName,
        contactCount = contactCount,
        stockCount = stockCount
    )
    
    // Extra flags live in the entity's JSON text; unreadable JSON leaves them all false and
    // bookset unset.
    val json = parseJsonObject(jsonData)

    val booksetJson = json.mapValue("bookset")
    if (booksetJson != null) {
        val bsId = asLong(booksetJson["bsId"])
        // Only link a bookset that has a valid id
        if (bsId > 0L) {
            book.bookset = BooksetLink(
                bsId = bsId,
                booksetName = asString(booksetJson["booksetName"])
            )
        }
    }

    // Missing keys default to false.
    book.customizedDetection = asBoolean(json["customizedDetection"])
    book.createAssess = asBoolean(json["createAssess"])
    book.getAssess = asBoolean(json["getAssess"])
    book.getOwnerAssess = asBoolean(json["getOwnerAssess"])

    return book
}

fun BooksetEntity.toBooksetModel(): Bookset {
    return Bookset(
        uid = uid,
        bsId = bsId,
        name = name,
        date = date,
        members = members,
        role = role
    )
}

/**
 * Prefers "code" and falls back to "status", then 0; a "code" that is present but unparseable also
 * falls back, e.g. {"code":"x","status":"200"} gives 200.
 */
fun Map<String, Any?>.responseCode(): Int = asInt(this["code"], asInt(this["status"], 0))

fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = asMap(this[key])

fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> = asMapList(this[key])

fun parseJsonObject(raw: String): Map<String, Any?> {
    // Blank or malformed input yields an empty map rather than throwing, so callers read every
    // field as its default.
    if (raw.isBlank()) return emptyMap()
    return try {
        JSONObject(raw).toMap()
    } catch (_: Exception) {
        emptyMap()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // Nested objects and arrays are converted here, so the map holds only plain maps, lists
        // and scalars, never JSONObject.NULL.
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { item -> asMap(item) }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                asMap(value.opt(index))?.let(::add)
            }
        }
        is String -> runCatching { asMapList(JSONArray(value)) }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        // JSONObject.NULL is mapped to Kotlin null so callers need only one null check.
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                add(normalizeJsonValue(value.opt(index)))
            }
        }
        else -> value
    }
}

fun asString(value: Any?): String {
    return when (value) {
        is String -> value
        // Null and JSONObject.NULL both read as an empty string, never as the text "null".
        null, JSONObject.NULL -> ""
        else -> value.toString()
    }
}

private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: default
        else -> default
    }
}

private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        else -> default
    }
}

private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value == "true" || value == "1"
        else -> default
    }
}
