package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun toggleGlobalStatus(
    scope: CoroutineScope,
    isOperating: MutableState<Boolean>,
    bookId: MutableLongState,
    logger: Logger,
    api: String,
    currentValue: Boolean,
    onLocalUpdate: (Boolean) -> Unit,
) {
    // Drops taps while a request is running, or while no book id above zero is set.
    if (isOperating.value || bookId.longValue <= 0) return
    isOperating.value = true
    scope.launch {
        Uni.showLoading("正在修改...")
        try {
            val response = withContext(Dispatchers.IO) { toggleGlobalStatusResponse(api, bookId) }
            val code = response.responseCode()
            if (code == 200) {
                // Flips the value captured at call time; it is not read again after the request.
                onLocalUpdate(!currentValue)
                Uni.showSuccessToast(if (!currentValue) "已开启" else "已关闭")
            } else {
                Uni.showFailToast(response.responseMsg("修改失败"))
            }
        } catch (throwable: Throwable) {
            logger.error("[CustomerPermission] toggleGlobalStatus error", throwable.message.orEmpty())
            Uni.showFailToast("网络异常")
        } finally {
            Uni.hideLoading()
            // Runs on success, failure and exception, so the next toggle is never blocked for
            // good.
            isOperating.value = false
        }
    }
}

private fun togglePermission(
    scope: CoroutineScope,
    isOperating: MutableState<Boolean>,
    logger: Logger,
    bookId: MutableLongState,
    contactList: MutableState<List<CustomerPermissionContact>>,
    contact: CustomerPermissionContact,
    key: CustomerPermissionKey,
) {
    if (isOperating.value || !contact.checkRole()) return
    // The new value is taken from the contact as shown when tapped, so the success toast and the
    // local update match what the user saw.
    val next = !contact.permissionValue(key)
    val targetId = contact.userId
    isOperating.value = true
    scope.launch {
        Uni.showLoading("正在修改...")
        try {
            val response = withContext(Dispatchers.IO) {
                togglePermissionResponse(key, targetId, bookId)
            }
            val code = response.responseCode()
            if (code == 200) {
                // Only the contact with the captured id changes, and any linked permission is set
                // to the same value.
                contactList.updateContact(targetId) { current ->
                    current.withPermission(key, next)
                        .applyLinkedPermission(key, next)
                }
                Uni.showSuccessToast(if (next) "已开启" else "已关闭")
            } else {
                Uni.showFailToast(response.responseMsg("修改失败"))
            }
        } catch (throwable: Throwable) {
            logger.error("[CustomerPermission] togglePermission error", throwable.message.orEmpty())
            Uni.showFailToast("网络异常")
        } finally {
            Uni.hideLoading()
            isOperating.value = false
        }
    }
}

// Uses the contact's own approver if present, otherwise falls back to the first administrator.
private fun List<CustomerPermissionContact>.selectedApprover(contact: CustomerPermissionContact): ApproverSelectionResult {
    val manager = find { it.role == "管理员" && it.isPlaceholder.not() }
    // Placeholder contacts are never picked. If neither the approver nor an administrator is
    // found, the result has userId 0 and an empty name.
    val target = find { it.userId == contact.customerApprover && it.isPlaceholder.not() } ?: manager
    return ApproverSelectionResult(
        userId = target?.userId ?: 0L,
        name = target?.name.orEmpty(),
    )
}

private fun selectApprover(
    scope: CoroutineScope,
    util: StorageUtil,
    approverTargetId: MutableLongState,
    contactList: MutableState<List<CustomerPermissionContact>>,
    openSelector: State<(String, Map<String, Any>) -> Unit>,
    bookIdState: MutableLongState,
    contact: CustomerPermissionContact,
) {
    if (!contact.checkRole()) return
    util.saveApproverTargetId(approverTargetId, contact.userId)
    val selected = contactList.value.selectedApprover(contact)
    openSelector.value(
        "pages/book/common/selector/selector",
        mapOf(
            "title" to "选择成员主管",
            "event" to "customer-approver",
            "item" to mapOf("userId" to selected.userId, "name" to selected.name),
            "isCustom" to false,
            "bookId" to bookIdState.longValue,
        ),
    )
    scope.launch {
        // runCatching keeps a failed behaviour-log report from affecting the selector, which is
        // already open.
        runCatching { getSystemService().reportBehaviorLog("设置", "管理客户权限-选择对应成员的销售主管或审批人") }
    }
}
