package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Sends the order chosen on the sort page to the server and applies the roles it returns.
private suspend fun handleSortPayload(logger: Logger, loading: MutableState<Boolean>, bookIdState: MutableState<Long>, rolesState: MutableState<List<EditCustomRole>>, listState: MutableState<List<EditCustomRole>>, raw: Any?) {
    // Drops a second sort request while one is still in flight; the flag is only cleared in the
    // finally block below.
    if (isLoading(loading)) return

    // A payload that cannot be parsed or has no moved role is ignored without any toast.
    val payload = parseSortPayload(raw) ?: return
    val moved = payload.data ?: return
    val bookId = ensureBookId(bookIdState)
    val userId = userService.getRuntimeUserId()

    // A non-positive book or user id means the request cannot be addressed, so nothing is sent.
    if (bookId <= 0L || userId <= 0L) {
        Uni.showFailToast("参数错误")
        return
    }

    // The server receives the full list ordered by each entry's index, so the sort page's order is
    // rebuilt here rather than trusting the order the list arrived in.
    val ordered = payload.list.sortedWith { left, right -> compareValues(left.index, right.index) }
    setLoading(loading, true)
    Uni.showLoading("请稍候...")

    try {
        val result = withContext(Dispatchers.IO) {
            httpManager.post(
                "bookRole/sort", mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "id" to moved.id,
                    "frontId" to (payload.frontData?.id ?: 0L),
                    "list" to ordered.map { it.toRouteMap() },
                )
            )
        }
        val response = result
        if (responseCode(response) == 200) {
            Uni.showSuccessToast("排序成功")
            applyRoles(rolesState, listState, responseRoles(response))
            // Runs only after the server accepted the new order, so other pages see roles that
            // match the server.
            syncContactsInit()
        } else {
            Uni.showFailToast(responseMsg(response, "排序失败"))
        }
    } catch (e: Exception) {
        logger.error("[BookManageContactsRolesEditPage] sort role failed", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍候再试")
    } finally {
        // Both the flag and the loading overlay are reset here, whether the request succeeded, was
        // refused or threw.
        setLoading(loading, false)
        Uni.hideLoading()
    }
}

private fun openSortPage(switchTab: (String, Map<String, Any?>?) -> Unit, rolesState: MutableState<List<EditCustomRole>>, bookIdState: MutableState<Long>) {
    // An empty list is not sent to the sort page; a toast explains why instead.
    if (rolesValue(rolesState).isEmpty()) {
        Uni.showToast("暂无自定义身份")
        return
    }
    switchTab("pages/book/manage/contacts/roles/sort/sort", mapOf("bookId" to bookIdValue(bookIdState), "roles" to rolesValue(rolesState).map { it.toRouteMap() }))
}

private fun openAddDialog(scope: CoroutineScope, logger: Logger, bookIdState: MutableState<Long>, rolesState: MutableState<List<EditCustomRole>>, listState: MutableState<List<EditCustomRole>>, switchTab: (String, Map<String, Any?>?) -> Unit) {
    Uni.showModal(
        title = "新增自定义身份",
        content = "",
        showCancel = true,
        confirmText = "确定",
        cancelText = "取消",
        editable = true,
        placeholderText = "请输入",
        maxLength = 5,
        callback = { result ->
            if (!result.confirm) return@showModal
            val value = result.content.trim()
            if (value.isBlank()) {
                Uni.showToast("请输入新增自定义身份")
                return@showModal
            }
            scope.launch {
                addRole(value, logger, bookIdState, rolesState, listState, switchTab)
            }
        },
    )
}

private fun openModifyDialog(editingState: MutableState<EditCustomRole?>, scope: CoroutineScope, logger: Logger, bookIdState: MutableState<Long>, rolesState: MutableState<List<EditCustomRole>>, listState: MutableState<List<EditCustomRole>>, role: EditCustomRole) {
    // The role is stored before the dialog opens because modifyRole reads it from editingState,
    // not from this parameter.
    setEditingRole(editingState, role)
    Uni.showModal(
        title = "修改自定义身份",
        content = role.role,
        showCancel = true,
        confirmText = "确定",
        cancelText = "取消",
        editable = true,
        placeholderText = "请输入",
        maxLength = 5,
        callback = { result ->
            if (!result.confirm) return@showModal
            val value = result.content.trim()
            if (value.isBlank()) {
                Uni.showToast("请输入修改自定义身份")
                return@showModal
            }
            scope.launch {
                modifyRole(value, logger, bookIdState, editingState, rolesState, listState)
            }
        },
    )
}

private fun openDeleteDialog(scope: CoroutineScope, logger: Logger, bookIdState: MutableState<Long>, rolesState: MutableState<List<EditCustomRole>>, listState: MutableState<List<EditCustomRole>>, role: EditCustomRole) {
    Uni.showModal(
        title = "提示",
        content = "确定删除“${role.role}”项目吗？",
        showCancel = true,
        confirmText = "确定",
        cancelText = "取消",
        callback = { result ->
            if (!result.confirm) return@showModal
            scope.launch {
                deleteRole(role, logger, bookIdState, rolesState, listState)
            }
        },
    )
}
