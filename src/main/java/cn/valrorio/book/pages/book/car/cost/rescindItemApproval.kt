/*
 * Withdraws the approval request on one sub-item of a cost. It posts the withdrawal to the server.
 * When the server answers with code 200, it rewrites the cost locally through mutateCost,
 * announces the change with emitCostUpdated, and closes the page after a one-second pause. The
 * loading indicator is hidden on every exit path. Request failures show a toast instead of being
 * thrown.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import cn.valrorio.book.services.responseCode

suspend fun rescindItemApproval(
    item: BillCostSubItem,
    currentCost: MutableState<CommonCostItem>,
    itemIndex: Int,
    billId: MutableState<Long>,
    bookId: MutableState<Long>,
    isRefundRoute: Boolean,
    billCostList: MutableState<List<CommonCostItem>>,
    refundCostCache: MutableState<CommonCostItem?>,
    isUpt: MutableState<Boolean>,
    routeIndex: Int,
    billType: String,
    routeCostList: List<CommonCostItem>,
    cacheKey: String,
    latestOnBack: State<() -> Unit>
) {
    Uni.showLoading("正在撤销")
    try {
        // Another item (not the one being rescinded) still awaiting approval keeps the cost pending
        val remainPending = currentCost.value.items.withIndex().any { (index, current) ->
            index != itemIndex && current.approval.status == "待审批"
        }
        // This is the cost's own status after the withdrawal. For example, with items [待审批, 待审批]
        // and itemIndex 0, item 1 stays pending, so the status is 待审批. A lone pending item gives
        // 未申请.
        val lastApproval = if (remainPending) "待审批" else "未申请"
        val formData = mapOf(
            "userId" to userService.user.userId,
            "billId" to billId.value,
            "bookId" to bookId.value,
            "costId" to currentCost.value.costId,
            "itemId" to item.itemId,
            "lastApproval" to lastApproval
        )
        val res = httpManager.post<Map<String, Any?>>(
            "bill/rescind/cost/itemApproval",
            formData
        )
        // The loading indicator is hidden as soon as the response arrives, before either toast is
        // shown.
        Uni.hideLoading()
        if (responseCode(res) == 200) {
            // The server's data field may carry a new cost id. The current cost id is passed as
            // the fallback.
            val nextCostId = asLong(res["data"], currentCost.value.costId)
            mutateCost(isRefundRoute, currentCost, bookId, billCostList, refundCostCache, isUpt) { current ->
                current.copy(
                    costId = nextCostId,
                    status = lastApproval,
                    items = current.items.mapIndexed { index, current ->
                        if (index == itemIndex) {
                            // Only the withdrawn item is reset to 未申请, with its approval id and
                            // reason cleared. Every other item keeps its approval state.
                            current.copy(
                                approval = current.approval.copy(
                                    status = "未申请",
                                    approvalId = 0L,
                                    reason = ""
                                )
                            )
                        } else {
                            current
                        }
                    }
                ).removeZeroMoneyItems(false)
            }
            Uni.showSuccessToast("撤销成功")
            emitCostUpdated(routeIndex, billType, routeCostList, billId, bookId, currentCost, "审批")
            // This gives the success toast a second on screen before finishPage runs.
            delay(1000)
            finishPage(cacheKey, latestOnBack)
        } else {
            Uni.showFailToast(asString(res["msg"], "撤销失败"))
        }
    } catch (e: CancellationException) {
        // Cancellation also hides the loading indicator, then is rethrown so the coroutine still
        // cancels. Without this, the generic catch below would swallow it.
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        Uni.hideLoading()
        costLogger.error("[CostPage] rescind approval failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
