package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmDeleteSale(
    isAddState: MutableState<Boolean>,
    itemCallbackId: String?,
    latestOnBackState: State<() -> Unit>,
    saleState: MutableState<SaleData>,
    soldIdState: MutableState<Long>,
    cstIdState: MutableState<Long>,
    bookState: MutableState<SaleBookInfo>,
) {
    // A sale that was never saved has nothing on the server, so the page just closes.
    if (readIsAdd(isAddState)) {
        finishPage(itemCallbackId, latestOnBackState)
        return
    }
    // With both ids still zero there is no server record yet. Listeners are told about the local
    // delete and no request is sent.
    if (readSale(saleState).saleId == 0L && readSoldId(soldIdState) == 0L) {
        emitSaleUpdated(saleState, soldIdState, "删除")
        finishPage(itemCallbackId, latestOnBackState)
        return
    }
    try {
        Uni.showLoading("正在删除")
        val body = mapOf(
            "soldId" to readSoldId(soldIdState),
            "cstId" to readCstId(cstIdState),
            "userId" to runtimeUserId(),
            "bookId" to readBook(bookState).bookId,
            "saleList" to listOf(readSale(saleState).toPayload()),
        )
        val response = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>("customer/sold/deleteSale", body) }
        Uni.hideLoading()
        // Any status other than 200 keeps the page open, and no update events are sent.
        if (responseStatus(response) != 200) {
            Uni.showFailToast(responseMsg(response, "删除失败"))
            return
        }
        Uni.showSuccessToast("删除成功")
        emitSaleUpdated(saleState, soldIdState, "删除")
        emitApprovalWaitingRefresh(saleState, soldIdState)
        finishPage(itemCallbackId, latestOnBackState)
    } catch (exception: Exception) {
        // Hides the loading dialog on the exception path too, so it is not left on screen after a
        // network error.
        Uni.hideLoading()
        logger.error("[CustomerSoldSale] delete failed", exception.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
