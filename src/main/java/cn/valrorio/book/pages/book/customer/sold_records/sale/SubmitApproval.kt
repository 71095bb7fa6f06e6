/*
 * Sends an approval decision for the current sale to "customer/sold/handleAppr" on the IO
 * dispatcher while a loading indicator shows, then merges the returned saleId and recheck fields
 * into the sale state. On success it fires refresh and update events and closes the page; failures
 * show a toast and leave the sale state unchanged.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitApproval(
    resultText: String,
    soldId: MutableState<Long>,
    cstId: MutableState<Long>,
    book: MutableState<SaleBookInfo>,
    sale: MutableState<SaleData>,
    itemCallbackId: String,
    latestOnBack: State<() -> Unit>
) {
    try {
        Uni.showLoading("审批中...")
        val payload = mapOf(
            "soldId" to soldId.value,
            "cstId" to cstId.value,
            "userId" to runtimeUserId(),
            "bookId" to book.value.bookId,
            "type" to 1,
            "result" to resultText,
            "remarks" to sale.value.approval.reply,
            "saleList" to listOf(sale.value.toPayload())
        )
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("customer/sold/handleAppr", payload)
        }
        Uni.hideLoading()
        // A non-200 status shows the server message or the fallback text, then returns before the
        // sale state or any event is touched.
        if (response.responseStatus() != 200) {
            Uni.showFailToast(response.responseMsg("审批失败"))
            return
        }
        val responseData = response["data"]
        val result = asMap(responseData)
        updateSale(sale) {
            val saleId = asLong(result?.get("saleId"))
            val recheckStep = asInt(result?.get("recheckStep"))
            val recheck = asBoolean(result?.get("recheck"), it.approval.recheck)
            // Non-positive values from the server keep the current ones
            val nextSale = it.copy(
                saleId = if (saleId <= 0L) it.saleId else saleId,
                approval = it.approval.copy(
                    status = if (resultText == "拒绝") {
                        "已拒绝"
                    } else if (recheck) {
                        "待审批"
                    } else {
                        "已同意"
                    },
                    recheck = recheck,
                    recheckStep = if (recheckStep <= 0) it.approval.recheckStep else recheckStep
                ),
                lastApproval = if (resultText == "拒绝") {
                    "已拒绝"
                } else {
                    // While a recheck is pending, lastApproval keeps its previous value.
                    if (recheck) it.lastApproval
                    else "已同意"
                }
            )
            nextSale
        }
        Uni.showSuccessToast("审批成功")
        // Events fire only after the state update, so listeners read the merged sale; the page
        // closes last.
        emitApprovalWaitingRefresh(sale, soldId)
        emitSaleUpdated(sale, soldId, "审批")
        EventUtil.fireSticky("refreshShenpi", mapOf("force" to true, "refresh" to true))
        finishPage(itemCallbackId, latestOnBack)
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[CustomerSoldSale] handle approval failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
