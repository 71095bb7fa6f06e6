package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.core.services.httpManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("CarMaintainRecordPermission")

/**
 * 账本联系人。
 */
private suspend fun fetchMaintainRecordBookContacts(bookId: Long): List<MaintainRecordPermissionContact> {
    // A non-positive bookId returns an empty list without any request.
    if (bookId <= 0L) return emptyList()
    val response = withContext(Dispatchers.IO) {
        httpManager.post(
            addr = "accountBook/get/contacts",
            params = mapOf(
                "bookId" to bookId,
                "userId" to userService.user.userId,
                "version" to "V2",
            )
        )
    }
    if (response.responseCode() != 200) return emptyList()
    return response.extractContacts()
        .map { it.toMaintainRecordPermissionContact() }
        .filter { it.userId != 0L }
}

/**
 * 权限外部成员。
 */
private suspend fun fetchMaintainRecordExternalMembers(bookId: Long): List<MaintainRecordExternalMember> {
    val userId = userService.user.userId
    if (bookId <= 0L || userId <= 0L) return emptyList()

    // Unlike the contacts fetch, any other failure here is logged and yields an empty list instead
    // of reaching the caller.
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                addr = "maintainRecord/get/permissions",
                params = mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                )
            )
        }

        if (response.responseCode() == 200) {
            response["data"].asRecordList().map { it.toMaintainRecordExternalMember() }
        } else {
            emptyList()
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        logger.error("[CarMaintainRecordPermission] getContacts2 error", error.message)
        emptyList()
    }
}

private suspend fun setMaintainRecordPermission(userId: Long, bookId: Long): PermissionResult {
    val response = withContext(Dispatchers.IO) {
        httpManager.post(
            addr = "accountBook/set/useMaintainRecord/permission",
            params = mapOf(
                "userId" to userId,
                "bookId" to bookId,
            )
        )
    }
    // Success means response code 200; the server's msg is returned either way.
    return PermissionResult(response.responseCode() == 200, response["msg"].asText())
}

private suspend fun deleteMaintainRecordPermission(userId: Long, bookId: Long): PermissionResult {
    val response = withContext(Dispatchers.IO) {
        httpManager.post(
            addr = "maintainRecord/delete/permission",
            params = mapOf(
                "userId" to userId,
                "bookId" to bookId,
            )
        )
    }
    return PermissionResult(response.responseCode() == 200, response["msg"].asText())
}
