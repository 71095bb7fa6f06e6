/*
 * Sends an approval reply for one sale item to the server, then updates the local sale state to
 * match the reply. On a 200 response it rewrites the sale, refreshes the approval records and
 * timeline, announces the update and closes the page after a short pause. On a 500 response it
 * shows the server message in a modal. On any other code, or on an exception, it shows a failure
 * toast and leaves the page open.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.SaleType
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import cn.valrorio.book.services.responseCode

internal suspend fun handleSaleApproval(
    index: Int,
    reply: String,
    currentSale: MutableState<CommonSaleItem>,
    billId: MutableState<Long>,
    bookId: MutableState<Long>,
    cacheKey: String,
    latestOnBack: State<() -> Unit>,
    isRefundRoute: Boolean,
    billSaleList: MutableState<List<CommonSaleItem>>,
    refundSaleCache: MutableState<CommonSaleItem?>,
    isUpt: MutableState<Boolean>,
    isAdjustPriceMode: Boolean,
    approvalRecords: MutableState<List<SaleApprovalRecord>>,
    flowRecords: MutableState<List<ApprTimelineFlow>>,
    routeIndex: Int,
    billType: String,
    routeSaleList: List<CommonSaleItem>,
    saleDate: MutableState<String>,
    salePerson: MutableState<BillItemPerson>,
    salePersonPortrait: MutableState<String>,
    saleType: MutableState<SaleType>
) {
    // The loading indicator is hidden right after the post returns, or in either catch block if
    // something throws first, such as an out-of-range index.
    Uni.showLoading("审批中...")
    try {
        val item = currentSale.value.items[index]
        val params = mapOf(
            "userId" to userService.user.userId,
            "billId" to billId.value,
            "bookId" to bookId.value,
            "saleId" to currentSale.value.saleId,
            "itemId" to item.itemId,
            "apprStep" to (item.approval.recheckStep.takeIf { it > 0 } ?: 1),
            "reply" to reply,
            "remarks" to item.approval.reply
        )
        val response = httpManager.post("bill/handle/sale/approval/v2", params)
        Uni.hideLoading()
        if (responseCode(response) == 200) {
            // Each missing field in the response data falls back to the current value, so a
            // response without data keeps the saleId and recheckStep unchanged and treats recheck
            // as false.
            val data = mapValue(response["data"]).orEmpty()
            val newSaleId = asLong(data["saleId"], currentSale.value.saleId)
            val newRecheck = asBoolean(data["recheck"], false)
            val newRecheckStep = asInt(data["recheckStep"], item.approval.recheckStep)
            mutateSale(isRefundRoute, currentSale, billSaleList, refundSaleCache, isUpt) { sale ->
                val newApproval = sale.approval.copy(recheck = newRecheck)
                // A rejection always gives "已拒绝". An approval that still needs rechecking keeps
                // the previous lastApproval. Any other approval gives "已同意".
                val newLastApproval = when {
                    reply == "拒绝" -> "已拒绝"
                    newRecheck -> sale.lastApproval
                    else -> "已同意"
                }
                // Only items whose status is "待审批" change. A rejection marks every one of them
                // rejected. An approval that needs rechecking leaves their status pending and sets
                // recheck with the new step. A final approval marks them "已同意".
                val newItems = sale.items.map { saleItem ->
                    if (saleItem.approval.status == "待审批") {
                        when (reply) {
                            "拒绝" -> saleItem.copy(approval = saleItem.approval.copy(status = "已拒绝"))
                            else -> {
                                if (newRecheck) {
                                    saleItem.copy(
                                        approval = saleItem.approval.copy(
                                            recheck = true,
                                            recheckStep = newRecheckStep
                                        )
                                    )
                                } else {
                                    saleItem.copy(
                                        approval = saleItem.approval.copy(
                                            status = "已同意",
                                            recheck = false,
                                            recheckStep = newRecheckStep
                                        )
                                    )
                                }
                            }
                        }
                    } else {
                        saleItem
                    }
                }
                // The rebuilt sale is passed through removeZeroMoneyItems before mutateSale
                // receives it.
                removeZeroMoneyItems(
                    sale.copy(
                        saleId = newSaleId,
                        approval = newApproval,
                        lastApproval = newLastApproval,
                        items = newItems
                    )
                )
            }
            // This runs after the sale has been mutated, so it receives the updated currentSale
            // state.
            refreshApprovalRecordFlows(
                isAdjustPriceMode = isAdjustPriceMode,
                bookId = bookId,
                currentSale = currentSale,
                approvalRecords = approvalRecords,
                flowRecords = flowRecords
            )
            Uni.showSuccessToast("审批成功")
            emitSaleUpdated(
                routeIndex = routeIndex,
                billType = billType,
                routeSaleList = routeSaleList,
                billId = billId,
                bookId = bookId,
                currentSale = currentSale,
                saleDate = saleDate,
                salePerson = salePerson,
                salePersonPortrait = salePersonPortrait,
                saleType = saleType,
                action = "审批"
            )
            // There is a one-second pause between the success toast and leaving the page.
            delay(1000)
            finishPage(cacheKey, latestOnBack)
        } else if (responseCode(response) == 500) {
            // A Cancel button appears only for a rejection. Cancelling a rejection keeps the page
            // open. Any other outcome closes it.
            Uni.showModal(
                content = asString(response["msg"], "审批失败"),
                showCancel = reply == "拒绝",
                cancelText = "取消",
                confirmText = "确定"
            ) { result ->
                if (result.confirm || reply != "拒绝") {
                    finishPage(cacheKey, latestOnBack)
                }
            }
        } else {
            Uni.showFailToast(asString(response["msg"], "审批失败"))
        }
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        Uni.hideLoading()
        saleLogger.error("[SalePage] approval failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
