package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.car.sale.components.SaleImageItem
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.SaleType

import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the inputs for restoreRefund into one callable. The MutableState holders are shared with
 * the screen, so any state restoreRefund sets is seen there directly. The route values
 * (isRefundRoute, routeIndex and routeSaleList) and the auth flags keep the values they had when
 * this instance was built.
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
    /**
     * Arguments are passed by name because several have the same type, such as the Boolean flags
     * and MutableState<Long> holders, and passing them by position could silently swap them. The
     * CoroutineScope is taken from the caller, so any work launched through it follows that
     * scope's lifetime. The back callback is read through State, so the newest lambda is used.
     */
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
