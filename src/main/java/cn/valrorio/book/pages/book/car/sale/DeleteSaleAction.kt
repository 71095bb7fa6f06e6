/*
 * Deletes one sale item from a bill on the server and, on success, notifies listeners and closes
 * the page. invoke posts the current bill, book and sale ids with the signed-in user's id, then
 * branches on the response code: 200 leads to a success toast, emitSaleUpdated with the delete
 * label and finishPage, and anything else leads to a failure toast. The loading indicator is
 * hidden on every path, including cancellation.
 */
package cn.valrorio.book.pages.book.car.sale

import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.SaleType
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.services.responseCode

/**
 * 删除销售单品包装类
 */
internal class DeleteSaleAction(
    private val billIdDelegate:          androidx.compose.runtime.MutableState<Long>,
    private val currentSaleDelegate:     androidx.compose.runtime.MutableState<CommonSaleItem>,
    private val bookIdDelegate:          androidx.compose.runtime.MutableState<Long>,
    private val routeIndex:              Int,
    private val billType:                String,
    private val routeSaleList:           List<CommonSaleItem>,
    private val saleDateDelegate:        androidx.compose.runtime.MutableState<String>,
    private val salePersonDelegate:      androidx.compose.runtime.MutableState<BillItemPerson>,
    private val salePersonPortraitDelegate: androidx.compose.runtime.MutableState<String>,
    private val saleTypeDelegate:        androidx.compose.runtime.MutableState<SaleType>,
    private val cacheKey:                String,
    private val latestOnBackDelegate:    androidx.compose.runtime.State<() -> Unit>,
) {
    /**
     * Must run in a coroutine; a cancellation during the one-second wait after success goes
     * through the cancellation branch.
     */
    suspend operator fun invoke() {
        Uni.showLoading("正在删除")
        try {
            val params = mapOf(
                "billId"   to billIdDelegate.value,
                "saleList" to listOf(currentSaleDelegate.value.saleId),
                "userId"   to (userService.user.userId),
                "bookId"   to bookIdDelegate.value,
            )
            val result = httpManager.post("bill/delete/sale/item", params) as Map<String, Any?>
            // Hidden before the code check, so both the success and failure branches run without
            // the indicator.
            Uni.hideLoading()
            if (responseCode(result) == 200) {
                Uni.showSuccessToast("删除成功")
                emitSaleUpdated(
                    routeIndex,
                    billType,
                    routeSaleList,
                    billIdDelegate,
                    bookIdDelegate,
                    currentSaleDelegate,
                    saleDateDelegate,
                    salePersonDelegate,
                    salePersonPortraitDelegate,
                    saleTypeDelegate,
                    "删除"
                )
                // Waits one second after the success toast before finishPage closes the page.
                kotlinx.coroutines.delay(1000)
                finishPage(cacheKey, latestOnBackDelegate)
            } else {
                // The message comes from the response's msg entry, with the default text passed to
                // asString as the fallback.
                Uni.showFailToast(asString(result["msg"], "删除失败"))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            Uni.hideLoading()
            // Rethrown after hiding the indicator, so the cancellation still reaches the caller
            // instead of being reported as a network error.
            throw e
        } catch (e: Exception) {
            // Any other exception, including a failed cast of the response to a map, ends up here
            // and is reported as a network error.
            Uni.hideLoading()
            saleLogger.error("[SalePage] delete failed", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}
