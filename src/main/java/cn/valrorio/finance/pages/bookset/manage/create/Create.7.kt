package cn.valrorio.finance.pages.bookset.manage.create

import cn.valrorio.common.models.BookLink
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.models.BooksetAccount
import cn.valrorio.common.models.BooksetCorp
import cn.valrorio.common.models.BooksetCreator
import cn.valrorio.common.models.BooksetMember
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BooksetEntity
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

private suspend fun loadCurrentBooksetSnapshot(userId: Long): BooksetInitSnapshot {
    val fallback = BooksetInitSnapshot(
        bsId = 0L,
        name = defaultBooksetName()
    )
    // Non-positive user ids skip the database lookup and get the fallback snapshot with bsId 0.
    if (userId <= 0L) {
        return fallback
    }
    val target = dbManager.listBooksetEntities()
        .filter { it.userId == userId }
        .let { items ->
            if (items.isEmpty()) null
            else {
                val currentBsId = booksetManagerService.getCurrentBsId()
                // If the stored current id is not among this user's entities, the first entity is
                // used instead of no selection.
                items.firstOrNull { it.bsId == currentBsId } ?: items.first()
            }
        }
    if (target == null) {
        return fallback
    }
    val map = target.jsonData.asMap()
    // The name stored in jsonData takes priority, then the entity column, then the default name.
    val name = map?.get("name").asString().takeIf { it.isNotBlank() }
        ?: target.name.ifBlank { fallback.name }
    return BooksetInitSnapshot(bsId = target.bsId, name = name)
}

private fun defaultBooksetName(): String {
    val user = userService.getUser()
    val phone = user.phone.trim()
    // For example, phone "13800001234" gives the name "1234默认账套". Shorter phones get the plain
    // name.
    return if (phone.length >= 4) {
        val suffix = phone.takeLast(4)
        "${suffix}默认账套"
    } else {
        "默认账套"
    }
}

private fun currentYearMonth(): String {
    val now = Calendar.getInstance()
    val year = now.get(Calendar.YEAR).toString()
    // Calendar.MONTH is zero-based, so index 2 becomes "03".
    val month = (now.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
    return "$year-$month"
}

private fun String.toDatePeriodText(): String {
    val parts = split("-")
    // Only the first two dash-separated parts are used. Text without a dash, or with a blank part,
    // gives "".
    return if (parts.size >= 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
        val year = parts[0]
        val month = parts[1]
        "${year}年第${month}期"
    } else {
        ""
    }
}

private fun CreateBooksetForm.toRequestMap(): Map<String, Any?> {
    return mapOf(
        "bsId" to bsId,
        "uid" to uid,
        "name" to name,
        "date" to date,
        "rule" to rule,
        "type" to type,
        "code" to code,
        "bookIds" to JSONArray(bookIds).toString(),
        "isAppr" to isAppr,
        "useCar" to useCar
    )
}

/**
 * Every entity is stamped with userId so the per-user filter in loadCurrentBooksetSnapshot finds
 * them.
 */
private fun List<Bookset>.toBooksetEntities(userId: Long): List<BooksetEntity> {
    return map { item ->
        BooksetEntity(
            userId = userId,
            bsId = item.bsId,
            name = item.name,
            members = item.members,
            creatorUid = item.uid,
            role = item.role,
            date = item.date,
            jsonData = item.toMapValue().toJsonString()
        )
    }
}

// Keeps the current bookset if still present, otherwise prefers the last one owned by the user,
// then the last valid one.
private fun pickNextCurrentBsId(
    list: List<Bookset>,
    currentBsId: Long,
    userId: Long
): Long {
    if (currentBsId > 0L && list.any { it.bsId == currentBsId }) {
        return currentBsId
    }
    // lastOrNull prefers the latest matching entry. Entries with non-positive bsId are never
    // chosen.
    val owned = list.lastOrNull { it.bsId > 0L && it.uid == userId }
    if (owned != null) {
        return owned.bsId
    }
    val latest = list.lastOrNull { it.bsId > 0L }
    if (latest != null) {
        return latest.bsId
    }
    // 0 means the list has no usable bookset.
    return 0L
}

private fun Map<String, Any?>.toBookset(): Bookset? {
    val bsId = this["bsId"].asLong()
    // Non-positive ids mark an invalid entry. Returning null lets callers drop it.
    if (bsId <= 0L) {
        return null
    }
    return Bookset(
        uid = this["uid"].asLong(),
        bsId = bsId,
        name = this["name"].asString(),
        sname = this["sname"].asString(),
        date = this["date"].asString(),
        rule = this["rule"].asInt(),
        type = this["type"].asInt(),
        uptAuth = this["uptAuth"].asBoolean(),
        isAppr = this["isAppr"].asBoolean(),
        useCar = this["useCar"].asBoolean(),
        bookIds = this["bookIds"].asLongList(),
        role = this["role"].asString(),
        roleId = this["roleId"].asLong(),
        pwd = this["pwd"].asString(),
        encLevel = this["encLevel"].asInt(),
        encoder = this["encoder"].asLongList(),
        account = this["account"].asMap()?.let { it.toBooksetAccount() } ?: BooksetAccount(),
        corp = this["corp"].asMap()?.let { it.toBooksetCorp() } ?: BooksetCorp(),
        books = this["books"].asMapList().map { it.toBookLink() },
        members = this["members"].asInt(),
        memberList = this["memberList"].asMapList().map { it.toBooksetMember() },
        creator = this["creator"].asMap()?.let { it.toBooksetCreator() } ?: BooksetCreator()
    )
}

private fun Map<String, Any?>.toBooksetAccount(): BooksetAccount {
    return BooksetAccount(
        taxNum = this["taxNum"].asString(),
        taxPwd = this["taxPwd"].asString(),
        address = this["address"].asString(),
        name = this["name"].asString(),
        phone = this["phone"].asString(),
        pwd = this["pwd"].asString()
    )
}

private fun Map<String, Any?>.toBooksetCorp(): BooksetCorp {
    return BooksetCorp(
        code = this["code"].asString(),
        legalPerson = this["legalPerson"].asString(),
        legalPhone = this["legalPhone"].asString(),
        person = this["person"].asString(),
        phone = this["phone"].asString(),
        address = this["address"].asString(),
        email = this["email"].asString(),
        number = this["number"].asString()
    )
}

private fun Map<String, Any?>.toBooksetCreator(): BooksetCreator {
    return BooksetCreator(
        uid = this["uid"].asLong(),
        name = this["name"].asString(),
        phone = this["phone"].asString(),
        avatar = this["avatar"].asString()
    )
}

private fun Map<String, Any?>.toBooksetMember(): BooksetMember {
    return BooksetMember(
        id = this["id"].asLong(),
        bsId = this["bsId"].asLong(),
        uid = this["uid"].asLong(),
        name = this["name"].asString(),
        alias = this["alias"].asString(),
        phone = this["phone"].asString(),
        avatar = this["avatar"].asString(),
        role = this["role"].asString(),
        roleId = this["roleId"].asLong(),
        uptAuth = this["uptAuth"].asBoolean(),
        master = this["master"].asBoolean()
    )
}

private fun Map<String, Any?>.toBookLink(): BookLink {
    return BookLink(
        bsId = this["bsId"].asLong(),
        bookId = this["bookId"].asLong(),
        bookName = this["bookName"].asString(),
        booksetName = this["booksetName"].asString()
    )
}

/**
 * Only scalar fields and lists are written. Account, corp, books, memberList and creator are not
 * written, so jsonData read back yields their defaults.
 */
private fun Bookset.toMapValue(): Map<String, Any?> {
    return mapOf(
        "uid" to uid,
        "bsId" to bsId,
        "name" to name,
        "sname" to sname,
        "date" to date,
        "rule" to rule,
        "type" to type,
        "uptAuth" to uptAuth,
        "isAppr" to isAppr,
        "useCar" to useCar,
        "bookIds" to bookIds,
        "role" to role,
        "roleId" to roleId,
        "pwd" to pwd,
        "encLevel" to encLevel,
        "encoder" to encoder,
        "members" to members
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" wins whenever it is present and non-null. "status" is read only when "code" is absent
    // or null.
    return (this["code"] ?: this["status"]).asInt()
}

private fun Map<String, Any?>.responseMsg(fallback: String): String {
    // A missing or blank "msg" both give the fallback, so callers never show an empty message.
    return this["msg"].asString(fallback).takeIf { it.isNotBlank() } ?: fallback
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (k, v) -> k.toString() to v }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iter = keys()
    while (iter.hasNext()) {
        val key = iter.next()
        val raw = opt(key)
        // JSONObject.NULL is turned into a real null here, so the as* helpers treat it as a
        // missing value and never as the sentinel object.
        map[key] = if (raw == JSONObject.NULL) null else raw
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    val list = ArrayList<Any?>(length())
    for (i in 0 until length()) {
        val raw = opt(i)
        // Same NULL-to-null mapping as for objects, so array elements and object values convert
        // the same way.
        list.add(if (raw == JSONObject.NULL) null else raw)
    }
    return list
}

private fun Any?.asMapList(): List<Map<String, Any?>> {
    // Elements that are not maps or JSON objects are dropped silently.
    return when (this) {
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is Iterable<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }
            .getOrDefault(emptyList())
        else -> emptyList()
    }
}
