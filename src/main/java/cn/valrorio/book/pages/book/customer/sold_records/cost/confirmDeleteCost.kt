/*
 * Handles deleting a cost entry. In add mode the page just closes. If both the costId and the
 * soldId are zero, the deletion is only announced locally. Otherwise the cost is posted to the
 * delete endpoint, and a 200 status emits update and approval-refresh events before the page
 * closes.
 */
package cn.valrorio.book.pages.book.customer.sold_records.cost

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun confirmDeleteCost(
    isAdd: MutableState<Boolean>,
    itemCallbackId: String?,
    latestOnBack: State<(() -> Unit)?>,
    cost: MutableState<CostData>,
    soldId: MutableState<Long>,
    cstId: MutableState<Long>,
    book: MutableState<CostBookInfo>
) {
    if (isAdd.value) {
        finishPage(itemCallbackId, latestOnBack)
        return
    }
    // With both ids at zero, no request is sent.
    if (cost.value.costId == 0L && soldId.value == 0L) {
        emitCostUpdated(cost, soldId, "删除")
        finishPage(itemCallbackId, latestOnBack)
        return
    }
    try {
        Uni.showLoading("正在删除")
        val payload = mapOf(
            "soldId" to soldId.value,
            "cstId" to cstId.value,
            "userId" to runtimeUserId(),
            "bookId" to book.value.bookId,
            "costList" to listOf(cost.value.toPayload())
        )
        val res = withContext(Dispatchers.IO) { deleteCostRequest(payload) }
        Uni.hideLoading()
        // Any status other than 200 leaves the page open and emits no events.
        if (res.responseStatus() != 200) {
            Uni.showFailToast(res.responseMsg("删除失败"))
            return
        }
        Uni.showSuccessToast("删除成功")
        emitCostUpdated(cost, soldId, "删除")
        emitApprovalWaitingRefresh(cost, soldId)
        finishPage(itemCallbackId, latestOnBack)
    } catch (e: Exception) {
        // Loading is hidden again because the exception can arise before the earlier hideLoading
        // runs.
        Uni.hideLoading()
        logger.error("[CustomerSoldCost] delete failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
