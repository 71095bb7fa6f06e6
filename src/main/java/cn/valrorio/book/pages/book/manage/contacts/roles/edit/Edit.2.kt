package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun emptyAction() {}

internal fun ignoreEntry(key: String, value: Map<String, Any?>) {}

internal fun currentRoles(state: MutableState<List<EditCustomRole>>): List<EditCustomRole> = state.value

internal fun currentRolesSnapshot(state: MutableState<List<EditCustomRole>>): List<EditCustomRole> = state.value

internal fun currentBookId(state: MutableState<Long>): Long = state.value

internal fun setBookId(state: MutableState<Long>, value: Long) {
  state.value = value
}

internal fun currentEditRole(state: MutableState<EditCustomRole>): EditCustomRole = state.value

internal fun currentFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

// Roles without a positive index get their 1-based list position.
private fun applyRoles(
  roles: MutableState<List<EditCustomRole>>,
  rolesCopy: MutableState<List<EditCustomRole>>,
  list: List<EditCustomRole>
) {
  // Kept server indexes pass through unchanged, while non-positive ones become the list position,
  // so duplicates between the two are possible.
  val rebased = list.mapIndexed { index, role ->
    val idx = if (role.index > 0) role.index else index + 1
    EditCustomRole(id = role.id, role = role.role, index = idx)
  }
  // Both states get the same rebased list, so the copy starts equal to the live list.
  publishRoles(roles, rebased)
  publishRolesCopy(rolesCopy, rebased)
}

private fun responseRoles(map: Map<String, Any?>): List<EditCustomRole> {
  val data = map["data"].asMap()
  val roles = data?.get("roles").asMapList()
  // Roles with a blank or whitespace-only name are dropped, but the fallback index still uses the
  // raw position, so gaps can appear after a skipped entry.
  return roles.mapIndexedNotNull { index, item ->
    val role = item["role"].asString().trim()
    if (role.isBlank()) null else EditCustomRole(
      id = item["id"].asLong(),
      role = role,
      index = item["index"].asInt(index + 1).takeIf { it > 0 } ?: (index + 1)
    )
  }
}

private suspend fun ensureBookId(bookId: MutableState<Long>): Long {
  // A positive id already in state is reused without asking the book service.
  if (currentBookId(bookId) > 0) return currentBookId(bookId)
  val currentBookId = bookService.getBookId()
  // Falls back to the stored book when the service id is not positive; a missing book resolves to
  // zero.
  val resolved = if (currentBookId > 0) currentBookId else bookService.getBook()?.bookId.orZero()
  // The resolved id is written back even when it is zero, so the next call asks the service again.
  setBookId(bookId, resolved)
  return resolved
}

private suspend fun fetchRoles(
  logger: Logger,
  bookId: MutableState<Long>,
  roles: MutableState<List<EditCustomRole>>,
  rolesCopy: MutableState<List<EditCustomRole>>
) {
  val resolvedBookId = ensureBookId(bookId)
  if (resolvedBookId <= 0) {
    Uni.showFailToast("账本信息异常，请返回重试")
    return
  }
  val userId = userService.getRuntimeUserId()
  if (userId <= 0) {
    Uni.showFailToast("用户信息异常，请重新登录")
    return
  }
  Uni.showLoading("加载中")
  try {
    // The request runs on the IO dispatcher, and the toasts and state updates stay on the caller's
    // context.
    val response = withContext(Dispatchers.IO) {
      httpManager.post("bookRole/get", mapOf("userId" to userId, "bookId" to resolvedBookId))
    }
    if (response.responseCode() == 200) {
      applyRoles(roles, rolesCopy, responseRoles(response))
    } else Uni.showFailToast(response.responseMsg("获取失败"))
  } catch (error: Exception) {
    logger.error("[BookManageContactsRolesEditPage] fetch roles failed", error.message ?: "")
    Uni.showFailToast("网络异常，请稍候再试")
  } finally {
    // Runs on success, error status and exception alike, so the loading indicator opened above is
    // always closed.
    Uni.hideLoading()
  }
}

private fun syncContactsInit() {
  // A sticky event is kept for subscribers that register after it fires.
  EventUtil.fireSticky("contacts.init", true)
}
