package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BooksetEntity
import org.json.JSONArray
import org.json.JSONObject

// Prefers the bookset owned by the current user, then any bookset with the same id.
private suspend fun findBookset(bsId: Long): BooksetEntity? {
    val uid = userService.getUser().userId
    val booksets = dbManager.listBooksetEntities()
    // A uid of zero or less means no signed-in user, so the first bookset with this id wins
    // whatever its owner.
    return booksets.firstOrNull { it.bsId == bsId && (uid <= 0L || it.userId == uid) }
        ?: booksets.firstOrNull { it.bsId == bsId }
}

private fun BooksetEntity.toContactsBooksetInfo(): ContactsBooksetInfo {
    val data = jsonData.asMap().orEmpty()
    // Values in jsonData override the entity columns, but a blank payload name still falls back to
    // the entity name.
    val payloadUid = data["uid"].asLong(uid)
    val payloadName = data["name"].asString(name)
    return ContactsBooksetInfo(bsId, payloadUid, payloadName.ifBlank { name })
}

private fun Map<String, Any?>.toMemberItem(): MemberItem {
    val memberId = this["memberId"].asLong()
    // The id falls back to memberId when missing or not positive, e.g. id 0 with memberId 42 gives
    // 42.
    return MemberItem(
        this["id"].asLong(memberId).takeIf { it > 0L } ?: memberId,
        this["uid"].asLong(),
        this["avatar"].asString(this["portrait"].asString()),
        this["name"].asString(),
        this["nickname"].asString(),
        this["role"].asString(),
        this["phone"].asString(),
        this["uptAuth"].asBoolean()
    )
}

private fun Map<String, Any?>.toApplyItem(): ApplyItem =
    ApplyItem(
        this["id"].asLong(),
        this["date"].asString(),
        this["avatar"].asString(this["portrait"].asString()),
        this["nickname"].asString(),
        this["phone"].asString(),
        this["name"].asString()
    )

private fun pickMembers(value: Any?): List<Map<String, Any?>> =
    value.asMap()?.listValue("members").orEmpty()

private fun pickApplyList(value: Any?): List<Map<String, Any?>> =
    value.asMap()?.listValue("list").orEmpty()

private fun Map<String, Any?>.routeBsId(): Long {
    val data = this["data"].asMap()
    // bsId comes from the nested "data" object when present, else the top level; a missing or
    // non-positive value falls back to the current bookset.
    val source = data ?: this
    return source["bsId"].asLong().takeIf { it > 0L }
        ?: booksetManagerService.getCurrentBsId()
}

private fun Map<String, Any?>.responseCode(): Int =
    (this["code"] ?: this["status"]).asLong().toInt()

private fun Map<String, Any?>.responseMsg(default: String): String =
    this["msg"].asString(default).ifBlank { default }

private fun Map<String, Any?>.mapValue(name: String): Map<String, Any?>? =
    get(name).asMap()

private fun Map<String, Any?>.listValue(name: String): List<Map<String, Any?>> =
    get(name).asMapList()

private fun Any?.asMapList(): List<Map<String, Any?>> =
    when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> buildList {
            for (i in 0 until length()) {
                // Non-object elements are skipped, so the result can be shorter than the array.
                opt(i).asMap()?.let(::add)
            }
        }
        else -> emptyList()
    }

private fun Any?.asMap(): Map<String, Any?>? =
    when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> buildMap {
            for ((key, value) in this@asMap) {
                // Keys with equal text after toString collapse to the later one.
                put(key.toString(), value)
            }
        }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }

private fun JSONObject.toMap(): Map<String, Any?> =
    buildMap {
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, opt(key).let { if (it == JSONObject.NULL) null else it })
        }
    }

/**
 * Numbers truncate toward zero (3.9 gives 3), but the string "3.9" fails toLongOrNull and yields
 * the default.
 */
private fun Any?.asLong(default: Long = 0L): Long =
    when (this) {
        null, JSONObject.NULL -> default
        is Long -> this
        is Int -> toLong()
        is Double -> toLong()
        is Float -> toLong()
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }

private fun Any?.asString(default: String = ""): String =
    when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        else -> toString()
    }

// Strings meaning "no" or "off" count as false; any other non-blank text counts as true.
private fun Any?.asBoolean(default: Boolean = false): Boolean =
    when (this) {
        null, JSONObject.NULL -> default
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val text = trim()
            if (text.isBlank()) default else !(text == "0" || text.equals("false", true) || text == "否" || text == "关闭")
        }
        else -> default
    }
