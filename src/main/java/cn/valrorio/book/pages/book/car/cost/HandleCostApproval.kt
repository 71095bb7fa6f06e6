/*
 * Submits an approval reply for one sub-item of the current cost, then mirrors the server's result
 * locally. Fields missing from the response data fall back to the cost's current values. The
 * update goes through mutateCost, whose route-specific targets are chosen from isRefundRoute.
 * Afterwards zero-money items are removed, the change is broadcast with reason "审批", and the page
 * finishes after one second.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillApprovalInfo
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import cn.valrorio.book.services.responseCode

private suspend fun handleCostApproval(
    index: Int,
    reply: String,
    currentCost: MutableState<CommonCostItem>,
    billId: MutableState<Long>,
    bookId: MutableState<Long>,
    isRefundRoute: Boolean,
    billCostList: MutableState<List<CommonCostItem>>,
    refundCostCache: MutableState<CommonCostItem>,
    isUpt: MutableState<Boolean>,
    routeIndex: Int,
    billType: String,
    routeCostList: List<CommonCostItem>,
    cacheKey: String,
    latestOnBack: State<(() -> Unit)?>
) {
    Uni.showLoading("审批中...")
    try {
        // An index outside items throws here, inside the try. The generic handler then reports it
        // as a network failure.
        val item = currentCostOf(currentCost).items[index]
        val response = httpManager.post(
            "bill/handle/cost/itemApproval/v2",
            mapOf(
                "userId" to userService.user.userId,
                "billId" to billIdOf(billId),
                "bookId" to bookIdOf(bookId),
                "costId" to currentCostOf(currentCost).costId,
                "itemId" to item.itemId,
                "apprStep" to item.approval.recheckStep,
                "reply" to reply,
                "remarks" to item.approval.reply
            )
        )
        Uni.hideLoading()
        if (responseCode(response) != 200) {
            Uni.showFailToast(asString(response["msg"], "审批失败"))
            return
        }
        val data = mapValue(response["data"]) ?: emptyMap()
        val costId = asLong(data["costId"], currentCostOf(currentCost).costId)
        val recheck = asBoolean(data["recheck"], false)
        val recheckStep = asInt(data["recheckStep"], item.approval.recheckStep)

        mutateCost(isRefundRoute, currentCost, bookId, billCostList, refundCostCache, isUpt) { current ->
            current.copy(
                costId = costId,
                approval = current.approval.copy(recheck = recheck),
                lastApproval = if (reply == "拒绝") "已拒绝" else if (recheck) current.lastApproval else "已同意",
                items = current.items.map {
                    // Only items still in "待审批" change. For example, with reply "同意", recheck true
                    // and recheckStep 2, such an item stays pending with recheck true and step 2.
                    // Items in any other status are kept unchanged.
                    if (it.approval.status == "待审批") {
                        it.copy(
                            approval = if (reply == "拒绝") it.approval.copy(
                                status = "已拒绝"
                            ) else if (recheck) it.approval.copy(recheck = true, recheckStep = recheckStep) else it.approval.copy(
                                status = "已同意",
                                recheck = false,
                                recheckStep = recheckStep
                            )
                        )
                    } else it
                }
            ).removeZeroMoneyItems(emitTrace = false)
        }

        Uni.showSuccessToast("审批成功")
        emitCostUpdated(
            routeIndex = routeIndex,
            billType = billType,
            routeCostList = routeCostList,
            billId = billId,
            bookId = bookId,
            currentCost = currentCost,
            reason = "审批"
        )
        delay(1000)
        finishPage(cacheKey, latestOnBack)
    } catch (e: Exception) {
        Uni.hideLoading()
        // CancellationException is a subclass of Exception, so it lands here. It is rethrown after
        // the loading indicator is hidden.
        if (e is CancellationException) throw e
        costLogger.error("[CostPage] approval failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
