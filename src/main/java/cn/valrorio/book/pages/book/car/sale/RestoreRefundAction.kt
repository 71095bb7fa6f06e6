/*
 * Puts a refunded sale back into its unrefunded state. RestoreRefundAction bundles page state into
 * a no-argument action for restoreRefund. restoreRefundAction is the suspending flow: it posts the
 * ids to the restore endpoint, and on success it clears the refund fields in both the current sale
 * and the bill's sale list. It then passes the new sale to updateSale and emitSaleUpdated, waits a
 * second and finishes the page. On failure it only shows a toast.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.sale.components.SaleImageItem
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.SaleType
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.CancellationException
import cn.valrorio.book.services.responseCode

/**
 * Only the plain fields are frozen at construction; the holders, the scope and
 * latestOnBackDelegate are shared objects. scope is included because invoke itself cannot suspend.
 */
private class RestoreRefundAction(
    private val currentSaleDelegate: MutableState<CommonSaleItem>,
    private val billIdDelegate: MutableState<Long>,
    private val closed: Boolean,
    private val hasTarget: Boolean,
    private val rawOverviewAuth: Boolean,
    private val targetName: String,
    private val canModifyInfoDelegate: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val bookIdDelegate: MutableState<Long>,
    private val billSaleListDelegate: MutableState<List<CommonSaleItem>>,
    private val isRefundRoute: Boolean,
    private val lastPayTypeDelegate: MutableState<String?>,
    private val currentBookMemberPayeeDelegate: MutableState<BillItemPerson?>,
    private val currentBookMemberBookIdDelegate: MutableState<Long?>,
    private val imgListDelegate: MutableState<List<SaleImageItem>>,
    private val refundSaleCacheDelegate: MutableState<CommonSaleItem?>,
    private val routeIndex: Int,
    private val billType: String,
    private val routeSaleList: List<CommonSaleItem>,
    private val saleDateDelegate: MutableState<String>,
    private val salePersonDelegate: MutableState<BillItemPerson>,
    private val salePersonPortraitDelegate: MutableState<String>,
    private val saleTypeDelegate: MutableState<SaleType>,
    private val cacheKey: String,
    private val latestOnBackDelegate: State<() -> Unit>
) : () -> Unit {
    override fun invoke() = restoreRefund(
        currentSaleDelegate = currentSaleDelegate,
        billIdDelegate = billIdDelegate,
        closed = closed,
        hasTarget = hasTarget,
        rawOverviewAuth = rawOverviewAuth,
        targetName = targetName,
        canModifyInfoDelegate = canModifyInfoDelegate,
        scope = scope,
        bookIdDelegate = bookIdDelegate,
        billSaleListDelegate = billSaleListDelegate,
        isRefundRoute = isRefundRoute,
        lastPayTypeDelegate = lastPayTypeDelegate,
        currentBookMemberPayeeDelegate = currentBookMemberPayeeDelegate,
        currentBookMemberBookIdDelegate = currentBookMemberBookIdDelegate,
        imgListDelegate = imgListDelegate,
        refundSaleCacheDelegate = refundSaleCacheDelegate,
        routeIndex = routeIndex,
        billType = billType,
        routeSaleList = routeSaleList,
        saleDateDelegate = saleDateDelegate,
        salePersonDelegate = salePersonDelegate,
        salePersonPortraitDelegate = salePersonPortraitDelegate,
        saleTypeDelegate = saleTypeDelegate,
        cacheKey = cacheKey,
        latestOnBackDelegate = latestOnBackDelegate
    )
}

/**
 * Must run inside a coroutine, because it suspends on the network post and on the delay before
 * leaving the page.
 */
suspend fun restoreRefundAction(
    billId: MutableState<Long>,
    currentSale: MutableState<CommonSaleItem>,
    bookId: MutableState<Long>,
    billSaleList: MutableState<List<CommonSaleItem>>,
    isRefundRoute: Boolean,
    lastPayType: MutableState<String>,
    currentBookMemberPayee: MutableState<BillItemPerson>,
    currentBookMemberBookId: MutableState<Long>,
    imgList: MutableState<List<SaleImageItem>>,
    refundSaleCache: MutableState<CommonSaleItem?>,
    routeIndex: Int,
    billType: String,
    routeSaleList: List<CommonSaleItem>,
    saleDate: MutableState<String>,
    salePerson: MutableState<BillItemPerson>,
    salePersonPortrait: MutableState<String>,
    saleType: MutableState<SaleType>,
    cacheKey: String,
    latestOnBack: State<() -> Unit>
) {
    Uni.showLoading("正在还原")
    try {
        val httpManager = getHttpManager()
        var params = mutableMapOf<String, Any>()
        params["billId"] = billId.value
        // Sends a one-element list. For billId 12 and current saleId 7, the body holds billId=12
        // and saleList=[7] plus the user and book ids, so only the current sale is restored.
        params["saleList"] = listOf<Long>(currentSale.value.saleId)
        params["userId"] = getUserService().getUser().userId
        params["bookId"] = bookId.value
        // A response that is not a Map fails this cast with ClassCastException and ends in the
        // generic network-error branch.
        var result = httpManager.post("bill/restore/sale/item", params) as Map<String, Any?>
        Uni.hideLoading()
        if (responseCode(result) == 200) {
            // The restored sale no longer carries refund data
            var newSale = currentSale.value.copy(refundAmount = 0.0, refundBillId = 0L)
            // Clears refund data only on the entry with the same saleId. For example, [7 with
            // refund 50.0, 8 with refund 30.0] becomes [7 with 0.0, 8 with 30.0].
            var updatedList: List<CommonSaleItem> = billSaleList.value.map { sale ->
                if (sale.saleId == newSale.saleId) sale.copy(
                    refundAmount = 0.0,
                    refundBillId = 0L
                ) else sale
            }
            billSaleList.value = updatedList
            // The list is assigned first, so updateSale receives a billSaleList that already holds
            // the cleared entry. refundSaleCache is nulled only afterwards, so updateSale still
            // sees the old cache.
            updateSale(isRefundRoute, lastPayType, currentBookMemberPayee, currentBookMemberBookId, bookId, currentSale, imgList, billSaleList, refundSaleCache, newSale)
            refundSaleCache.value = null
            Uni.showSuccessToast("还原成功")
            emitSaleUpdated(routeIndex, billType, routeSaleList, billId, bookId, currentSale, saleDate, salePerson, salePersonPortrait, saleType, "还原")
            // Keeps the page up for a second before finishing. If the coroutine is cancelled
            // during this wait, control goes to the CancellationException branch.
            delay(1000)
            finishPage(cacheKey, latestOnBack)
        } else {
            // Any code other than 200 ends here, and the page stays open. The text comes from
            // asString applied to the msg entry, with a fixed fallback.
            Uni.showFailToast(asString(result["msg"], "还原失败"))
        }
    } catch (ex: CancellationException) {
        // Hides the loading and rethrows, so cancellation is not swallowed by the generic
        // Exception branch below.
        Uni.hideLoading()
        throw ex
    } catch (ex: Exception) {
        // Any other failure is logged and shown as a generic network error, including one thrown
        // after the success toast.
        Uni.hideLoading()
        saleLogger.error("[SalePage] restore refund failed", ex.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
