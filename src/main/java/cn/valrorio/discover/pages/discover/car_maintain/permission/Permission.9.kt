package cn.valrorio.discover.pages.discover.car_maintain.permission

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.core.services.httpManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("MaintainPermission")

private suspend fun fetchMaintainBookContacts(bookId: Long): List<MaintainPermissionContact> {
  // Non-positive book ids give an empty list without any request.
  if (bookId <= 0) return emptyList()
  val resp = withContext(Dispatchers.IO) {
    httpManager.post("accountBook/get/contacts", mapOf(
      "bookId" to bookId,
      "userId" to userService.getUser().getUserId(),
      "version" to "V2"
    ))
  }
  if (resp.responseCode() != 200) return emptyList()
  return resp.extractContacts()
    .map { it.toMaintainPermissionContact() }
    .filter { it.userId != 0L }
}

private suspend fun fetchMaintainExternalMembers(bookId: Long): List<MaintainExternalMember> {
  val meId = userService.getUser().getUserId()
  if (bookId <= 0 || meId <= 0) return emptyList()
  return try {
    val resp = withContext(Dispatchers.IO) {
      httpManager.post("carMaintain/get/permissions", mapOf(
        "userId" to meId,
        "bookId" to bookId
      ))
    }
    // Returns from the function, so a non-200 response yields an empty list without logging.
    if (resp.responseCode() != 200) return emptyList()
    resp["data"].asRecordList().map { it.toMaintainExternalMember() }
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    logger.error("[MaintainPermission] getContacts2 error", e.message)
    emptyList()
  }
}

// Keeps members with a positive id that are not already contacts, dropping duplicates.
private fun normalizeExternalMembers(
  members: List<MaintainExternalMember>,
  contacts: List<MaintainPermissionContact>
): List<MaintainExternalMember> {
  // Contacts with non-positive ids are ignored, so they never hide a member.
  val contactIds = contacts.map { it.userId }.filter { it > 0 }.toSet()
  val seen = mutableSetOf<Long>()
  return members.filter {
    // The checks short-circuit, so seen.add runs only for positive non-contact ids and returns
    // false on repeats; the first occurrence wins and input order is kept.
    it.userId > 0 && !contactIds.contains(it.userId) && seen.add(it.userId)
  }
}

private suspend fun setMaintainPermission(userId: Long, bookId: Long): PermissionResult {
  val resp = withContext(Dispatchers.IO) {
    httpManager.post("accountBook/set/useMaintain/permission", mapOf(
      "userId" to userId,
      "bookId" to bookId
    ))
  }
  // Success means response code 200; msg is passed along either way.
  return PermissionResult(resp.responseCode() == 200, asText(resp["msg"]))
}

private suspend fun deleteMaintainPermission(userId: Long, bookId: Long): PermissionResult {
  val resp = withContext(Dispatchers.IO) {
    httpManager.post("carMaintain/delete/permission", mapOf(
      "userId" to userId,
      "bookId" to bookId
    ))
  }
  return PermissionResult(resp.responseCode() == 200, asText(resp["msg"]))
}
