/*
 * Packages the buy form's shared states, the interested-car cards, a coroutine scope, a logger and
 * the book ID into an (Int) -> Unit callback. Each call passes every captured reference plus the
 * index to openInterestedCarDetail. The action keeps no state of its own, so repeated calls with
 * different indexes all work on the same shared states.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.create.components.buy_car.components.BuyCarCardItemData
import cn.valrorio.common.models.BillDetail
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/** 打开意向车辆详情动作 */
private class OpenInterestedCarDetailAction(
    private val scope: CoroutineScope,
    private val formInterestedCarCards: MutableState<List<BuyCarCardItemData>>,
    private val childNavigationPending: MutableState<Boolean>,
    private val skipReloadOnNextResume: MutableState<Boolean>,
    private val pageStateKey: String,
    private val buyFormScrollState: ScrollState,
    private val customer: MutableState<Map<String, Any>>,
    private val formInterestedCars: MutableState<List<Map<String, Any>>>,
    private val isCreate: MutableState<Boolean>,
    private val delList: MutableState<List<Map<String, Any>>>,
    private val failList: MutableState<List<Map<String, Any>>>,
    private val currentTab: MutableIntState,
    private val buyFormExpanded: MutableState<Boolean>,
    private val formSellBill: MutableState<BillDetail>,
    private val latestOnNavigate: androidx.compose.runtime.State<((String, Map<String, Any>) -> Unit)?>,
    private val logger: Logger,
    private val bookId: MutableState<Long>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // The index goes last and is not checked here. childNavigationPending and
        // skipReloadOnNextResume share a type, as do delList and failList, so reordering these
        // positional arguments would compile but mix them up.
        openInterestedCarDetail(
            scope,
            formInterestedCarCards,
            childNavigationPending,
            skipReloadOnNextResume,
            pageStateKey,
            buyFormScrollState,
            customer,
            formInterestedCars,
            isCreate,
            delList,
            failList,
            currentTab,
            buyFormExpanded,
            formSellBill,
            latestOnNavigate,
            logger,
            bookId,
            index,
        )
    }
}
