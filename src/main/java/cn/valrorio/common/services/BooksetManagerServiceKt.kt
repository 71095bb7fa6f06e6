/*
 * Exposes the bookset singleton as a top-level value and turns loosely typed maps, such as parsed
 * JSON, into Bookset and its nested models. toBookset walks the map field by field and hands
 * nested maps and lists to the smaller converters. Every field goes through lenient coercion
 * helpers that return defaults instead of throwing. As a result, missing keys or wrongly typed
 * values produce empty strings, zeros, false, empty lists or default objects.
 */
@file:JvmName("BooksetManagerServiceKt")

package cn.valrorio.common.services

import cn.valrorio.common.models.BookLink
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.models.BooksetAccount
import cn.valrorio.common.models.BooksetCorp
import cn.valrorio.common.models.BooksetCreator
import cn.valrorio.common.models.BooksetMember

/** 账套管理服务实例 */
val booksetManagerService: BooksetManagerService = BooksetManagerService.getInstance()
/**
 * A separate JVM name keeps this function from clashing with the property's generated getter.
 */
@JvmName("getBooksetManagerServiceCall") fun getBooksetManagerService() = booksetManagerService

// ==================== 私有辅助函数 ====================

internal fun toBookset(map: Map<String, Any?>): Bookset {
    // Missing or non-map nested objects become default instances, and missing lists become empty,
    // so the result never holds null members.
    return Bookset(
        uid = asLong(map["uid"]),
        bsId = asLong(map["bsId"]),
        name = asString(map["name"]),
        sname = asString(map["sname"]),
        date = asString(map["date"]),
        rule = asInt(map["rule"]),
        type = asInt(map["type"]),
        uptAuth = asBoolean(map["uptAuth"]),
        isAppr = asBoolean(map["isAppr"]),
        useCar = asBoolean(map["useCar"]),
        bookIds = asLongList(map["bookIds"]),
        role = asString(map["role"]),
        roleId = asLong(map["roleId"]),
        pwd = asString(map["pwd"]),
        encLevel = asInt(map["encLevel"]),
        encoder = asLongList(map["encoder"]),
        account = asMap(map["account"])?.let { toBooksetAccount(it) } ?: BooksetAccount(),
        corp = asMap(map["corp"])?.let { toBooksetCorp(it) } ?: BooksetCorp(),
        books = asMapList(map["books"]).map { toBookLink(it) },
        members = asInt(map["members"]),
        memberList = asMapList(map["memberList"]).map { toBooksetMember(it) },
        creator = asMap(map["creator"])?.let { toBooksetCreator(it) } ?: BooksetCreator()
    )
}

private fun toBooksetAccount(map: Map<String, Any?>): BooksetAccount {
    return BooksetAccount(
        taxNum = asString(map["taxNum"]),
        taxPwd = asString(map["taxPwd"]),
        address = asString(map["address"]),
        name = asString(map["name"]),
        phone = asString(map["phone"]),
        pwd = asString(map["pwd"])
    )
}

private fun toBooksetCorp(map: Map<String, Any?>): BooksetCorp {
    return BooksetCorp(
        code = asString(map["code"]),
        legalPerson = asString(map["legalPerson"]),
        legalPhone = asString(map["legalPhone"]),
        person = asString(map["person"]),
        phone = asString(map["phone"]),
        address = asString(map["address"]),
        email = asString(map["email"]),
        number = asString(map["number"])
    )
}

private fun toBooksetCreator(map: Map<String, Any?>): BooksetCreator {
    return BooksetCreator(
        uid = asLong(map["uid"]),
        name = asString(map["name"]),
        phone = asString(map["phone"]),
        avatar = asString(map["avatar"])
    )
}

private fun toBooksetMember(map: Map<String, Any?>): BooksetMember {
    return BooksetMember(
        id = asLong(map["id"]),
        bsId = asLong(map["bsId"]),
        uid = asLong(map["uid"]),
        name = asString(map["name"]),
        alias = asString(map["alias"]),
        phone = asString(map["phone"]),
        avatar = asString(map["avatar"]),
        role = asString(map["role"]),
        roleId = asLong(map["roleId"]),
        uptAuth = asBoolean(map["uptAuth"]),
        master = asBoolean(map["master"])
    )
}

private fun toBookLink(map: Map<String, Any?>): BookLink {
    return BookLink(
        bsId = asLong(map["bsId"]),
        bookId = asLong(map["bookId"]),
        bookName = asString(map["bookName"]),
        booksetName = asString(map["booksetName"])
    )
}

/**
 * Non-strings use toString, so 12 becomes "12".
 */
private fun asString(value: Any?): String = when (value) {
    is String -> value
    null -> ""
    else -> value.toString()
}

/**
 * Numbers truncate, so 3.9 gives 3; strings must parse as whole numbers, so "42" gives 42 but
 * "4.2" gives the default 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: defaultValue
    else -> defaultValue
}

/**
 * A Long outside Int range wraps through toInt instead of failing.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: defaultValue
    else -> defaultValue
}

/**
 * Only the exact strings "true" and "1" are true, so "TRUE" is false; a number is truncated first,
 * so 2 is true but 0.5 is false.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value == "true" || value == "1"
    else -> defaultValue
}

/**
 * Only the Map type is checked here, not the key or value types.
 */
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? = value as? Map<String, Any?>

/**
 * Only the List type is checked; element types are not verified here.
 */
@Suppress("UNCHECKED_CAST")
private fun asMapList(value: Any?): List<Map<String, Any?>> =
    value as? List<Map<String, Any?>> ?: emptyList()

/**
 * Each element is coerced on its own, so ["5", "x"] gives [5, 0].
 */
private fun asLongList(value: Any?): List<Long> {
    return when (value) {
        is List<*> -> value.map { asLong(it) }
        else -> emptyList()
    }
}
