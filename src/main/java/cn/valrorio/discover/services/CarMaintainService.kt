/*
 * Lists, deletes and grants maintenance permissions for users of an account book by posting to
 * three backend endpoints through one lazily created instance. Each call resolves the book id the
 * same way: a positive argument wins, otherwise the current book id from the book service is used,
 * and a non-positive result ends the call before any request. Responses are cast to a map and
 * count as successful only when their code is 200. Exceptions are logged and become an empty list
 * or false.
 */
package cn.valrorio.discover.services

import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

class CarMaintainService private constructor() {
    private val logger = Logger("CarMaintainService")

    suspend fun getPermissions(bookId: Long? = null): List<MaintainPermissionMember> {
        // For example, bookId 0 or -3 is dropped by takeIf and the current book id is used, while
        // 42 is sent unchanged.
        val effectiveBookId = bookId?.takeIf { it > 0 } ?: getBookService().getBookId()
        val userId = getUserService().getUser().userId
        // A user id of 0 or a non-positive book id returns an empty list without a network
        // request.
        if (effectiveBookId <= 0 || userId == 0L) return emptyList()
        return try {
            val response = getHttpManager().post(
                "carMaintain/get/permissions",
                mapOf("userId" to userId, "bookId" to effectiveBookId)
            ) as Map<String, Any?>
            // A non-200 code also gives an empty list, so callers cannot tell a failed call from a
            // book with no members.
            if (responseCode(response) != 200) return emptyList()
            // Missing or unsupported data becomes an empty list through asMapList rather than
            // throwing.
            response["data"].asMapList().map { it.toMaintainPermissionMember() }
        } catch (e: Exception) {
            logger.error("[CarMaintainService] getPermissions error", e.message)
            emptyList()
        }
    }

    suspend fun deletePermission(targetUserId: Long, bookId: Long? = null): Boolean {
        // The target user id is sent unchecked, and unlike listing, the current user is never
        // read.
        val effectiveBookId = bookId?.takeIf { it > 0 } ?: getBookService().getBookId()
        if (effectiveBookId <= 0) return false
        return try {
            val response = getHttpManager().post(
                "carMaintain/delete/permission",
                mapOf("userId" to targetUserId, "bookId" to effectiveBookId)
            ) as Map<String, Any?>
            responseCode(response) == 200
        } catch (e: Exception) {
            logger.error("[CarMaintainService] deletePermission error", e.message)
            false
        }
    }

    suspend fun setUseMaintainPermission(targetUserId: Long, bookId: Long? = null): Boolean {
        val effectiveBookId = bookId?.takeIf { it > 0 } ?: getBookService().getBookId()
        if (effectiveBookId <= 0) return false
        return try {
            val response = getHttpManager().post(
                "accountBook/set/useMaintain/permission",
                mapOf("userId" to targetUserId, "bookId" to effectiveBookId)
            ) as Map<String, Any?>
            responseCode(response) == 200
        } catch (e: Exception) {
            logger.error("[CarMaintainService] setUseMaintainPermission error", e.message)
            false
        }
    }

    companion object {
        @Volatile
        private var instance: CarMaintainService? = null

        fun getInstance(): CarMaintainService {
            // The volatile read skips the lock once set, and the second check inside synchronized
            // stops two threads from both creating an instance.
            return instance ?: synchronized(this) {
                instance ?: CarMaintainService().also { instance = it }
            }
        }
    }
}

val carMaintainService: CarMaintainService = CarMaintainService.getInstance()

private fun Map<String, Any?>.toMaintainPermissionMember(): MaintainPermissionMember {
    return MaintainPermissionMember(
        userId = asLong(get("userId")),
        bookId = asLong(get("bookId")),
        nickname = asString(get("nickname")),
        portraitUrl = asString(get("portraitUrl")),
        phone = asString(get("phone")),
        createTime = asString(get("createTime"))
    )
}

@Suppress("UNCHECKED_CAST")
private fun Any?.asMapList(): List<Map<String, Any?>> {
    // Elements for which asMap gives null are dropped rather than failing the whole list.
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is org.json.JSONArray -> buildList {
            for (i in 0 until length()) {
                opt(i).asMap()?.let(::add)
            }
        }
        is String -> runCatching { org.json.JSONArray(this).asMapList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}
