/*
 * Deletes one sale record and then closes the page. A sale in add mode only closes the page. A
 * sale with both ids zero is removed locally by emitting the 删除 update. Any other sale is first
 * deleted through the server, which also triggers the approval-waiting refresh.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmDeleteSale(
    isAddState: MutableState<Boolean>,
    itemCallbackId: String,
    latestOnBackState: State<() -> Unit>,
    saleState: MutableState<SaleData>,
    soldIdState: MutableState<Long>,
    cstIdState: MutableState<Long>,
    bookState: MutableState<SaleBookInfo>,
) {
    // In add mode nothing has been stored yet, so no update is emitted.
    if (isAddState.value) {
        finishPage(itemCallbackId, latestOnBackState)
        return
    }
    // When both ids are zero the sale was never saved on the server, but listeners still receive
    // the 删除 update.
    if (saleState.value.saleId == 0L && soldIdState.value == 0L) {
        emitSaleUpdated(saleState, soldIdState, "删除")
        finishPage(itemCallbackId, latestOnBackState)
        return
    }
    try {
        Uni.showLoading("正在删除")
        val body = mapOf(
            "soldId" to soldIdState.value,
            "cstId" to cstIdState.value,
            "userId" to runtimeUserId(),
            "bookId" to bookState.value.bookId,
            "saleList" to listOf(saleState.value.toPayload()),
        )
        val response = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>("customer/sold/deleteSale", body) }
        Uni.hideLoading()
        // On a non-200 status the page stays open and shows the server message, or 删除失败 by
        // default.
        if (response.responseStatus() != 200) {
            Uni.showFailToast(response.responseMsg("删除失败"))
            return
        }
        Uni.showSuccessToast("删除成功")
        emitSaleUpdated(saleState, soldIdState, "删除")
        emitApprovalWaitingRefresh(saleState, soldIdState)
        finishPage(itemCallbackId, latestOnBackState)
    } catch (exception: Exception) {
        // The loading dialog must be hidden here as well, because an exception skips the earlier
        // hideLoading.
        Uni.hideLoading()
        logger.error("[CustomerSoldSale] delete failed", exception.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
