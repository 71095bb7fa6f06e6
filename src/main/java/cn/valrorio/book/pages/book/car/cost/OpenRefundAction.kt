/*
 * Builds a click handler that passes a fixed set of page values and state holders on to
 * openRefund. Nothing runs when the handler is built, and each call of the returned lambda runs
 * openRefund once with the same arguments. Plain values such as the flags and strings are captured
 * as they were when the lambda was created. The MutableState and State holders are passed as
 * shared objects, so openRefund reads and writes whatever they hold at click time.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.cost.components.CostImageItem
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.models.CommonCostItem

/**
 * Every parameter goes to openRefund under the same name, so adding or renaming a parameter there
 * needs the same change here and at each caller. The Boolean, String and Map arguments are frozen
 * into the lambda. A caller that keeps one handler across recompositions would therefore keep
 * passing stale values, and creating a new handler when those inputs change keeps them current.
 * latestOnNavigateDelegate is passed as a State, so the navigation callback is looked up when
 * openRefund uses it, not when the handler was built.
 */
fun openRefundAction(
    isAppring: Boolean,
    billType: String,
    carSystem: String,
    carTip: String,
    overviewAuth: Boolean,
    closed: Boolean,
    toBillDetail: Boolean,
    targetName: String,
    params: Map<String, Any>,
    isAssess: Boolean,
    bookOwnerVip: String,
    bookOwnerPhone: String,
    bookRole: String,
    bookDetails: Boolean,
    hasTarget: Boolean,
    rawOverviewAuth: Boolean,
    canModifyInfoDelegate: MutableState<Boolean>,
    billIdDelegate: MutableState<Long>,
    currentCostDelegate: MutableState<CommonCostItem>,
    bookIdDelegate: MutableState<Long>,
    canDelCostDelegate: MutableState<Boolean>,
    cacheKey: String,
    scrollState: ScrollState,
    titleDelegate: MutableState<String>,
    isAddDelegate: MutableState<Boolean>,
    isUptDelegate: MutableState<Boolean>,
    isLoadedDelegate: MutableState<Boolean>,
    activeAmountIndexDelegate: MutableIntState,
    imgListDelegate: MutableState<MutableList<CostImageItem>>,
    flowRecordsDelegate: MutableState<MutableList<ApprTimelineFlow>>,
    refundCostCacheDelegate: MutableState<CommonCostItem?>,
    billCostListDelegate: MutableState<MutableList<CommonCostItem>>,
    payAccountDelegate: MutableState<MutableList<CostPayAccountItem>>,
    payTypeItemsDelegate: MutableState<MutableList<CostPayAccountItem>>,
    lastPayTypeDelegate: MutableState<String>,
    showBalanceDelegate: MutableState<Boolean>,
    defaultBooksetNameDelegate: MutableState<String>,
    defaultBooksetIdDelegate: MutableState<Long>,
    latestOnNavigateDelegate: State<(url: String, params: Map<String, Any>) -> Unit>
): () -> Unit =
    {
        openRefund(
            isAppring = isAppring,
            billType = billType,
            carSystem = carSystem,
            carTip = carTip,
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
            hasTarget = hasTarget,
            rawOverviewAuth = rawOverviewAuth,
            canModifyInfoDelegate = canModifyInfoDelegate,
            billIdDelegate = billIdDelegate,
            currentCostDelegate = currentCostDelegate,
            bookIdDelegate = bookIdDelegate,
            canDelCostDelegate = canDelCostDelegate,
            cacheKey = cacheKey,
            scrollState = scrollState,
            titleDelegate = titleDelegate,
            isAddDelegate = isAddDelegate,
            isUptDelegate = isUptDelegate,
            isLoadedDelegate = isLoadedDelegate,
            activeAmountIndexDelegate = activeAmountIndexDelegate,
            imgListDelegate = imgListDelegate,
            flowRecordsDelegate = flowRecordsDelegate,
            refundCostCacheDelegate = refundCostCacheDelegate,
            billCostListDelegate = billCostListDelegate,
            payAccountDelegate = payAccountDelegate,
            payTypeItemsDelegate = payTypeItemsDelegate,
            lastPayTypeDelegate = lastPayTypeDelegate,
            showBalanceDelegate = showBalanceDelegate,
            defaultBooksetNameDelegate = defaultBooksetNameDelegate,
            defaultBooksetIdDelegate = defaultBooksetIdDelegate,
            latestOnNavigateDelegate = latestOnNavigateDelegate
        )
    }
