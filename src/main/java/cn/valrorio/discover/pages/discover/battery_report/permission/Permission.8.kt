package cn.valrorio.discover.pages.discover.battery_report.permission

import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.core.services.httpManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("BatteryPermission")

/**
 * Unlike fetchBatteryExternalMembers, errors thrown by the post reach the caller.
 */
private suspend fun fetchBatteryBookContacts(bookId: Long): List<BatteryPermissionContact> {
    // Non-positive ids return empty without any request.
    if (bookId <= 0L) return emptyList()
    val res = withContext(Dispatchers.IO) {
        httpManager.post(
            "accountBook/get/contacts",
            mapOf("bookId" to bookId, "userId" to userService.user.userId, "version" to "V2")
        )
    }
    // A failed request looks the same to callers as a book with no contacts.
    if (res.responseCode() != 200) return emptyList()
    // Entries whose userId maps to 0 are dropped.
    return res.extractContacts().map { it.toBatteryPermissionContact() }.filter { it.userId != 0L }
}

private suspend fun fetchBatteryExternalMembers(bookId: Long): List<BatteryExternalMember> {
    val userId = userService.user.userId
    if (bookId <= 0L || userId <= 0L) return emptyList()
    return try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post(
                "batteryReport/getPermissions",
                mapOf("userId" to userId, "bookId" to bookId)
            )
        }
        if (res.responseCode() != 200) emptyList()
        else res["data"].asRecordList()
            .map { it.toBatteryExternalMember() }
    } catch (e: CancellationException) {
        // Cancellation must be rethrown before the generic catch, otherwise a cancelled coroutine
        // would be logged and turned into an empty list.
        throw e
    } catch (e: Exception) {
        logger.error("[BatteryPermission] getContacts2 error", e.message)
        emptyList()
    }
}

private suspend fun setBatteryPermission(userId: Long, bookId: Long): PermissionResult {
    val res =
        withContext(Dispatchers.IO) {
            httpManager.post(
                "accountBook/set/useBattery/permission",
                mapOf(
                    "userId" to userId,
                    "bookId" to bookId
                )
            )
        }
    // Success means HTTP 200 only; "msg" is returned either way.
    return PermissionResult(res.responseCode() == 200, res["msg"].asText())
}

private suspend fun deleteBatteryPermission(userId: Long, bookId: Long): PermissionResult {
    val res =
        withContext(Dispatchers.IO) {
            httpManager.post(
                "batteryReport/deletePermission",
                mapOf(
                    "userId" to userId,
                    "bookId" to bookId
                )
            )
        }
    return PermissionResult(res.responseCode() == 200, res["msg"].asText())
}

private fun Map<String, Any?>.extractContacts(): List<Map<String, Any?>> {
    val data = this["data"].asMap()
    return data?.get("contacts").asRecordList()
}

// Reads "bookId" from the nested "data" map when present, otherwise from the params;
// falls back to the current book when no positive id is given.
private fun resolveBookId(params: Map<String, Any?>): Long {
    val data = params["data"].asMap()
    // When a "data" map exists, the outer params' "bookId" is ignored. For example, data {bookId:
    // 0} falls back to bookService.bookId even if params hold bookId 5.
    return (data ?: params)["bookId"].asLong().takeIf { it > 0L } ?: bookService.bookId
}
