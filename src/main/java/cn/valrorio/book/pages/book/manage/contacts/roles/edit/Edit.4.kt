package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renames the role being edited on the server; on success the lists are replaced from the response
 * rather than patched locally. Returns early with a toast on a blank name or any non-positive id,
 * before any loading indicator is shown.
 */
private suspend fun submitUpdateRole(
    logger: Logger,
    bookIdState: MutableState<Long>,
    currentState: MutableState<EditCustomRole>,
    rolesState: MutableState<List<EditCustomRole>>,
    rolesAltState: MutableState<List<EditCustomRole>>,
    rawName: String,
) {
    // Validation runs on the sanitized text, so input that sanitizes to blank is rejected even if
    // the raw string was not.
    val name = sanitizeRoleText(rawName)
    if (name.isBlank()) {
        Uni.showToast("自定义身份名称不能为空")
        return
    }

    val bookId = ensureBookId(bookIdState)
    val userId = getUserService().getRuntimeUserId()
    if (bookId <= 0L || userId <= 0L || currentRole(currentState).id <= 0L) {
        Uni.showFailToast("参数错误")
        return
    }

    Uni.showLoading("提交中")
    try {
        // The network call runs on the IO dispatcher; the toasts and state updates around it stay
        // on the caller's context.
        val resMap = withContext(Dispatchers.IO) {
            getHttpManager().post("bookRole/upt", mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "id" to currentRole(currentState).id,
                "role" to name,
            ))
        }
        if (responseCode(resMap) == 200) {
            Uni.showSuccessToast("修改成功")
            // Both role states are refreshed from the server's returned list, then contacts are
            // resynced so they see the new role names.
            applyRoles(rolesState, rolesAltState, responseRoles(resMap))
            syncContactsInit()
        } else {
            Uni.showFailToast(responseMsg(resMap, "修改失败"))
        }
    } catch (e: Exception) {
        logger.error("[BookManageContactsRolesEditPage] update role failed", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍候再试")
    } finally {
        // Runs on success, failure and exception alike, so the loading indicator opened above is
        // always closed.
        Uni.hideLoading()
    }
}

private suspend fun deleteRole(
    logger: Logger,
    bookIdState: MutableState<Long>,
    rolesState: MutableState<List<EditCustomRole>>,
    rolesAltState: MutableState<List<EditCustomRole>>,
    roleId: Long,
) {
    // A non-positive id returns silently, without the parameter-error toast.
    if (roleId <= 0L) return
    val bookId = ensureBookId(bookIdState)
    val userId = getUserService().getRuntimeUserId()
    if (bookId <= 0L || userId <= 0L) {
        Uni.showFailToast("参数错误")
        return
    }

    Uni.showLoading("删除中")
    try {
        val resMap = withContext(Dispatchers.IO) {
            getHttpManager().post("bookRole/del", mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "id" to roleId,
            ))
        }
        if (responseCode(resMap) == 200) {
            Uni.showSuccessToast("删除成功")
            applyRoles(rolesState, rolesAltState, responseRoles(resMap))
            syncContactsInit()
        } else {
            // A failed delete shows a modal that must be confirmed, unlike the toast used for a
            // failed update.
            Uni.showModal(
                title = "提示",
                content = responseMsg(resMap, "删除失败"),
                showCancel = false,
                confirmText = "确定",
            )
        }
    } catch (e: Exception) {
        logger.error("[BookManageContactsRolesEditPage] delete role failed", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍候再试")
    } finally {
        Uni.hideLoading()
    }
}
