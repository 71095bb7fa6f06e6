/*
 * Packs everything openRefund needs into one object that implements () -> Unit, so it can be
 * passed wherever a no-argument click action is expected and run later. Plain values such as the
 * flags, the route data and the params map are fixed when the object is built. The MutableState,
 * MutableIntState and ScrollState holders are shared with the caller, so openRefund works on
 * whatever those holders contain at the moment the action runs.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.car.sale.components.SaleImageItem
import cn.valrorio.book.services.BookCustomItem
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.SaleType

/**
 * The plain Boolean, String, Int and Map fields are read only once, at construction, so an
 * instance goes stale when those inputs change and must be rebuilt. The delegate fields do not
 * have this problem, because each is a holder whose value is read and assigned through it.
 * latestOnNavigateDelegate is a State of a function, so openRefund gets the holder itself and can
 * use whichever navigate callback it contains at that time. activeAmountIndexDelegate is a
 * MutableIntState, which holds a primitive Int without boxing.
 */
private class OpenRefundAction(
    private val isAppring: Boolean,
    private val billType: String,
    private val carSystem: String,
    private val carTip: String,
    private val canModifyPerson: Boolean,
    private val saleStatusAuth: Boolean,
    private val overviewAuth: Boolean,
    private val closed: Boolean,
    private val toBillDetail: Boolean,
    private val targetName: String,
    private val params: Map<String, Any?>,
    private val isAssess: Boolean,
    private val bookOwnerVip: String,
    private val bookOwnerPhone: String,
    private val bookRole: String,
    private val bookDetails: Boolean,
    private val routeLevel: Int,
    private val routeCustomer: Any?,
    private val hasTarget: Boolean,
    private val rawOverviewAuth: Boolean,
    private val canModifyInfoDelegate: MutableState<Boolean>,
    private val billIdDelegate: MutableState<Long>,
    private val currentSaleDelegate: MutableState<CommonSaleItem>,
    private val bookIdDelegate: MutableState<Long>,
    private val canDelSaleDelegate: MutableState<Boolean>,
    private val salePersonDelegate: MutableState<BillItemPerson>,
    private val saleDateDelegate: MutableState<String>,
    private val salePersonPortraitDelegate: MutableState<String>,
    private val saleTypeDelegate: MutableState<SaleType>,
    private val cacheKey: String,
    private val scrollState: ScrollState,
    private val titleDelegate: MutableState<String>,
    private val isAddDelegate: MutableState<Boolean>,
    private val isUptDelegate: MutableState<Boolean>,
    private val isLoadedDelegate: MutableState<Boolean>,
    private val activeAmountIndexDelegate: MutableIntState,
    private val imgListDelegate: MutableState<List<SaleImageItem>>,
    private val flowRecordsDelegate: MutableState<List<ApprTimelineFlow>>,
    private val approvalRecordsDelegate: MutableState<List<SaleApprovalRecord>>,
    private val refundSaleCacheDelegate: MutableState<CommonSaleItem?>,
    private val billSaleListDelegate: MutableState<List<CommonSaleItem>>,
    private val payTypeItemsDelegate: MutableState<List<SalePayAccountItem>>,
    private val lastPayTypeDelegate: MutableState<String?>,
    private val showBalanceDelegate: MutableState<Boolean?>,
    private val defaultBooksetNameDelegate: MutableState<String>,
    private val defaultBooksetIdDelegate: MutableState<Long>,
    private val customSaleItemsDelegate: MutableState<List<BookCustomItem>>,
    private val latestOnNavigateDelegate: State<(String, Map<String, Any?>) -> Unit>
) : () -> Unit {
    // Every argument is passed by name because many neighbours share a type, such as the run of
    // Booleans, several Strings and dozens of MutableStates. Positional passing could swap two of
    // them without a compile error. A new field has to be added both to the constructor and to
    // this call, or openRefund never receives it.
    override fun invoke() = openRefund(
        isAppring = isAppring,
        billType = billType,
        carSystem = carSystem,
        carTip = carTip,
        canModifyPerson = canModifyPerson,
        saleStatusAuth = saleStatusAuth,
        overviewAuth = overviewAuth,
        closed = closed,
        toBillDetail = toBillDetail,
        targetName = targetName,
        params = params,
        isAssess = isAssess,
        bookOwnerVip = bookOwnerVip,
        bookOwnerPhone = bookOwnerPhone,
        bookRole = bookRole,
        bookDetails = bookDetails,
        routeLevel = routeLevel,
        routeCustomer = routeCustomer,
        hasTarget = hasTarget,
        rawOverviewAuth = rawOverviewAuth,
        canModifyInfoDelegate = canModifyInfoDelegate,
        billIdDelegate = billIdDelegate,
        currentSaleDelegate = currentSaleDelegate,
        bookIdDelegate = bookIdDelegate,
        canDelSaleDelegate = canDelSaleDelegate,
        salePersonDelegate = salePersonDelegate,
        saleDateDelegate = saleDateDelegate,
        salePersonPortraitDelegate = salePersonPortraitDelegate,
        saleTypeDelegate = saleTypeDelegate,
        cacheKey = cacheKey,
        scrollState = scrollState,
        titleDelegate = titleDelegate,
        isAddDelegate = isAddDelegate,
        isUptDelegate = isUptDelegate,
        isLoadedDelegate = isLoadedDelegate,
        activeAmountIndexDelegate = activeAmountIndexDelegate,
        imgListDelegate = imgListDelegate,
        flowRecordsDelegate = flowRecordsDelegate,
        approvalRecordsDelegate = approvalRecordsDelegate,
        refundSaleCacheDelegate = refundSaleCacheDelegate,
        billSaleListDelegate = billSaleListDelegate,
        payTypeItemsDelegate = payTypeItemsDelegate,
        lastPayTypeDelegate = lastPayTypeDelegate,
        showBalanceDelegate = showBalanceDelegate,
        defaultBooksetNameDelegate = defaultBooksetNameDelegate,
        defaultBooksetIdDelegate = defaultBooksetIdDelegate,
        customSaleItemsDelegate = customSaleItemsDelegate,
        latestOnNavigateDelegate = latestOnNavigateDelegate
    )
}
