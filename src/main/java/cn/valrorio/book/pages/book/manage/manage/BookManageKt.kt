/*
 * Fills the book held by bookManagerService with local database fields, server data and permission
 * data, then refreshes the UI state. It also converts loosely typed JSON values into maps,
 * numbers, strings and booleans, with a fallback when a value does not fit. loadBookData applies
 * its sources in a fixed order: the local record, then the remote getBook data, then car
 * authority, the linked bookset and the auto-book status. Each later source overwrites the fields
 * it sets. toMap and toJsonValue call each other to turn nested org.json values into plain Kotlin
 * maps and lists.
 */
package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BookPermissionService
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.models.OwnerInfo
import cn.valrorio.common.services.booksetManagerService
import org.json.JSONObject

/*
 * Loads the current book's details from the local database, the server and the
 * permission service, then refreshes the local book state.
 */
internal suspend fun loadBookData(
    logger: Logger,
    bookState: MutableState<Book>,
    refreshTick: MutableIntState,
    permissionService: BookPermissionService,
    autoBookStatus: MutableState<Boolean>,
) {
    val bookId = bookService.getBookId()
    val book = bookManagerService.getBook()
    runCatching {
        // Both ids must be positive. Otherwise nothing is fetched, but the book state is still
        // refreshed below.
        if (bookId > 0L && book.bookId > 0L) {
            withContext(Dispatchers.IO) { bookService.getBookById(bookId) }?.let { local ->
                if (local.bookName.isNotBlank()) book.bookName = local.bookName
                if (local.contactCount > 0) book.contactCount = local.contactCount
                if (local.bookRole.isNotBlank()) book.bookRole = local.bookRole
                if (local.bookType.isNotBlank()) book.bookType = local.bookType
                // managerRole is always overwritten. A local value of 0 or less gives false.
                book.managerRole = local.managerRole > 0
                if (local.roleName.isNotBlank()) book.roleName = local.roleName
                if (local.stockCount > 0) book.stockCount = local.stockCount
            }
            val remoteBookData = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>("accountBook/getBook", mapOf("userId" to userService.getRuntimeUserId(), "bookId" to bookId))
            }
            val remoteData = remoteBookData
            // The remote data is applied after the local fields, so server values win where they
            // are present. A code other than 200 leaves the book as the local step left it.
            if (remoteData.responseCode() == 200) remoteData["data"].asMap()?.let { book.applyBookData(it) }
            book.carAuthority = withContext(Dispatchers.IO) { permissionService.getCarAuthority(bookId) }
            book.bookset = getLinkBookset(logger, bookId)
            loadAutoBookStatus(logger, autoBookStatus, bookId)
        }
    }.onFailure { logger.error("[BookManage] load book data error", it.message.orEmpty()) }
    // This call sits outside runCatching, so the state refresh also runs after a failed load.
    refreshLocalBook(bookState, refreshTick)
}

// Extra members of administered books and own booksets, plus the current user.
internal fun calcManagerCount(): Int {
    val currentUid = userService.getRuntimeUserId()
    val ownBooks = bookManagerService.books
        .filter { it.bookRole == "管理员" }
        .sumOf { (if (it.contactCount > 0) it.contactCount else 1) - 1 }
    val ownBookSets = booksetManagerService.booksets
        .filter { it.uid == currentUid }
        .sumOf { (if (it.members > 0) it.members else 1) - 1 }
    // For example, admin books adding 2, plus a bookset of 4 members adding 3, gives 5 + 1 = 6.
    return (ownBooks + ownBookSets).coerceAtLeast(0) + 1
}

// Copies the nested owner and bookset as well, so the copy shares neither with the original.
internal fun Book.copySafe(): Book {
    return copy(
        owner = owner?.copy(),
        bookset = bookset?.copy()
    )
}

private fun Book.applyBookData(data: Map<String, Any?>) {
    // The owner is replaced only when "owner" converts to a map. Missing owner fields become "" or
    // 0.
    data["owner"].asMap()?.also { ownerMap ->
        owner = OwnerInfo(
            ownerMap["phone"].asString(),
            ownerMap["nickname"].asString(),
            ownerMap["vip"].asString(),
            ownerMap["userId"].asLong()
        )
    }
    // Each key is applied only when its value is non-null. A value that cannot be converted keeps
    // the current field, because the current field is passed as the default.
    data["bookName"]?.let { bookName = it.asString(bookName) }
    data["contactCount"]?.let { contactCount = it.asInt(contactCount) }
    data["bookRole"]?.let { bookRole = it.asString(bookRole) }
    data["bookType"]?.let { bookType = it.asString(bookType) }
}

private fun Book.toRouteMap(): Map<String, Any?> {
    // The bookset is reduced to its id and name. A missing bookset maps to a null entry.
    return mapOf(
        "bookId" to bookId,
        "bookName" to bookName,
        "bookType" to bookType,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "roleName" to roleName,
        "contactCount" to contactCount,
        "stockCount" to stockCount,
        "bookset" to bookset?.let { mapOf("bsId" to it.bsId, "booksetName" to it.booksetName) }
    )
}

internal fun Map<String, Any?>.responseCode(): Int {
    // "code" is read first, then "status", then 0. For example, {"status": "200"} gives 200.
    return get("code").asInt(get("status").asInt(0))
}

internal fun Map<String, Any?>.responseMsg(defaultValue: String = "操作失败"): String {
    // A blank "msg" also falls back to the default.
    return get("msg").asString(defaultValue).ifBlank { defaultValue }
}

internal fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        null -> null
        JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is org.json.JSONObject -> toMap()
        is String -> runCatching { org.json.JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Long -> this
        is Int -> toLong()
        is Double -> toLong()
        is Float -> toLong()
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asTransitionRequestId(): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: 0L
        else -> 0L
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Int -> this
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

internal fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> equals("true", ignoreCase = true) || this == "1"
        else -> defaultValue
    }
}

private fun org.json.JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt returns JSONObject.NULL for JSON nulls, and toJsonValue turns it into Kotlin null.
        map[key] = opt(key).toJsonValue()
    }
    return map
}

private fun org.json.JSONArray.toListValue(): List<Any?> {
    // Elements are converted by index, so the list keeps the array's order.
    return List(length()) { index -> opt(index).toJsonValue() }
}

private fun Any?.toJsonValue(): Any? {
    return when (this) {
        is org.json.JSONObject -> toMap()
        is org.json.JSONArray -> toListValue()
        JSONObject.NULL -> null
        else -> this
    }
}
