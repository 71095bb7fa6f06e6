package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Approval-submit flow: gathers the ticked items, posts the approval, reloads the list,
// then shows the result or the failure and leaves the page.
private suspend fun submitApproval(
    itemsState: MutableState<List<SelectListItem>>,
    paramState: MutableState<SelectParam>,
    loadedState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    checkedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    enabledState: MutableState<Boolean>,
    keywordState: MutableState<String>,
    remarkState: MutableState<String>,
    busyState: MutableState<Boolean>,
    route: String,
    onBack: State<() -> Unit>,
    pass: Boolean
) {
    val checkedIds = itemsState.value.filter { it.click }.map { it.id }
    if (checkedIds.isEmpty()) {
        Uni.showToast("请先选择账单")
        return
    }

    Uni.showLoading()
    try {
        val payload = mapOf(
            "userId" to getUserService().getRuntimeUserId(),
            "bookId" to getBookService().getBookId(),
            "ids" to checkedIds,
            "pass" to pass
        )
        val response = withContext(Dispatchers.IO) {
            getHttpManager().post("bill/shenpi/approval/items?", payload)
        }
        // On failure, return before reloading, so the list keeps its current ticks.
        if (responseCode(response) != 200) {
            Uni.showFailToast(messageText(response, "操作失败"))
            return
        }

        loadData(
            paramState, loadedState, refreshingState, conditionState, itemsState,
            checkedState, personState, enabledState, keywordState, remarkState,
            busyState, true
        )

        emitWaitingRefresh()

        val result = toApprovalResult(response["data"])
        // When nothing was approved and some items were refused for lack of authority, show a
        // modal instead of a toast. Confirming leaves the page only when pass is true; a rejection
        // stays on the list.
        if (result.count == 0 && result.noauth > 0) {
            Uni.showModal(
                title = "提示",
                content = "您不是此账单或当前流程审批人，无权审批！",
                showCancel = false,
                callback = { modalResult ->
                    if (modalResult.confirm && pass) exitPage(route, onBack)
                }
            )
            return
        }

        val actionText = if (pass) "同意" else "拒绝"
        // For example, pass with count 3 and noauth 1 gives "已同意3笔，无权审批1笔！".
        val message = if (result.noauth == 0) {
            "已${actionText}${result.count}笔！"
        } else {
            "已${actionText}${result.count}笔，无权审批${result.noauth}笔！"
        }
        Uni.showToast(message)
        // Wait one second so the toast can be read before the page closes.
        delay(1000)
        exitPage(route, onBack)
    } catch (error: Exception) {
        Uni.showFailToast(error.message ?: "操作失败")
    } finally {
        // Runs on every exit, including the non-200 and modal returns, so the loading overlay
        // never stays up.
        Uni.hideLoading()
    }
}
