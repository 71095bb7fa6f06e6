/*
 * Posts an alias change for one contact; on response code 200 it rewrites that contact's nickname
 * in the contacts state and shows a success toast. Other codes toast the server message, and
 * thrown errors are logged and toasted; the loading indicator is hidden after either path.
 */
package cn.valrorio.book.pages.book.manage.permission.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.apiMessage
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

suspend fun updateAlias(
  contact: BookPermissionContact,
  alias: String,
  bookId: MutableLongState,
  contacts: MutableState<List<BookPermissionContact>>,
  logger: Logger
) {
  runCatching {
    val payload: Map<String, Any?> = mapOf(
      "userId" to userService.runtimeUserId,
      "bookId" to bookId.longValue,
      "targetId" to contact.userId,
      "alias" to alias
    )
    // A response that is not a map throws ClassCastException here, which runCatching routes to
    // onFailure.
    @Suppress("UNCHECKED_CAST")
    httpManager.post("accountBook/modify/contact/alias", payload) as Map<String, Any?>
  }.onSuccess { response ->
    if (response.responseCode() == 200) {
      // A blank alias falls back to the contact's nickname
      contacts.updateContact(contact.userId) { it.copy(nickname = alias.ifBlank { contact.nickname }) }
      Uni.showSuccessToast("修改成功")
    } else {
      Uni.showFailToast(response.apiMessage("修改失败"))
    }
  }.onFailure { error ->
    logger.error("[BookManagePermissionPage] alias error", error.message ?: "")
    Uni.showFailToast("网络异常，请稍后再试")
  }
  Uni.hideLoading()
}
