package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// After a short pause, opens the page matching each route flag found in the incoming parameters.
private fun openInitialEditDestinations(
    params: Map<String, Any>,
    scope: CoroutineScope,
    billService: BillService,
    routeIsAssess: Boolean,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    navigatingToChild: MutableState<Boolean>,
    isModifyBill: MutableState<Boolean>,
    topMenuScrollState: ScrollState,
    currentTabIndex: MutableIntState,
    topMenus: MutableState<Boolean>,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    basicScrollIndex: MutableIntState,
    basicScrollOffset: MutableIntState,
    basicShowMore: MutableState<Boolean>,
    costScrollIndex: MutableIntState,
    costScrollOffset: MutableIntState,
    saleScrollIndex: MutableIntState,
    saleScrollOffset: MutableIntState,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    renderVersion: MutableIntState,
    contractActionRunning: MutableState<Boolean>,
    isLeavingPage: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
    carPriceCallbackId: String,
) {
    // Each flag is checked on its own rather than as an else-if chain. When several flags are set,
    // each one launches its own delayed opening. false is passed as the fallback to
    // asCreateBoolean.
    if (params["toHeche"].asCreateBoolean(false)) {
        scope.launch {
            // The wait runs inside scope.launch and delay is cancellable. If the scope is
            // cancelled during the pause, nothing is opened.
            delay(300L)
            // The final string argument selects which bill menu entry openBillMenu acts on.
            openBillMenu(
                billService, scope, routeIsAssess, params, tempRouteBillId, routeBillId, navigatingToChild,
                isModifyBill, topMenuScrollState, currentTabIndex, topMenus, carSystemTagCarSystem,
                carSystemTagTip, carSystemTagClosed, topMenuData, basicScrollIndex, basicScrollOffset,
                basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex, saleScrollOffset,
                latestOnNavigate, renderVersion, contractActionRunning, isLeavingPage, latestOnBack,
                carPriceCallbackId, "临时合车"
            )
        }
    }

    if (params["toAlarm"].asCreateBoolean(false)) {
        scope.launch {
            delay(300L)
            openBillMenu(
                billService, scope, routeIsAssess, params, tempRouteBillId, routeBillId, navigatingToChild,
                isModifyBill, topMenuScrollState, currentTabIndex, topMenus, carSystemTagCarSystem,
                carSystemTagTip, carSystemTagClosed, topMenuData, basicScrollIndex, basicScrollOffset,
                basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex, saleScrollOffset,
                latestOnNavigate, renderVersion, contractActionRunning, isLeavingPage, latestOnBack,
                carPriceCallbackId, "设置提醒"
            )
        }
    }

    if (params["toPrice"].asCreateBoolean(false)) {
        scope.launch {
            delay(300L)
            // The price flag goes straight to openCarPricePage instead of through openBillMenu, so
            // it does not receive the render version, contract action, leaving or back states.
            openCarPricePage(
                billService, tempRouteBillId, params, routeIsAssess, carPriceCallbackId, navigatingToChild,
                routeBillId, isModifyBill, topMenuScrollState, currentTabIndex, topMenus, carSystemTagCarSystem,
                carSystemTagTip, carSystemTagClosed, topMenuData, basicScrollIndex, basicScrollOffset,
                basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex, saleScrollOffset,
                latestOnNavigate
            )
        }
    }

    if (params["toChuru"].asCreateBoolean(false)) {
        scope.launch {
            // This pause is 350 ms instead of the 300 ms used by the other flags. When several
            // flags are set together, this opening is attempted after them.
            delay(350L)
            openBillMenu(
                billService, scope, routeIsAssess, params, tempRouteBillId, routeBillId, navigatingToChild,
                isModifyBill, topMenuScrollState, currentTabIndex, topMenus, carSystemTagCarSystem,
                carSystemTagTip, carSystemTagClosed, topMenuData, basicScrollIndex, basicScrollOffset,
                basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex, saleScrollOffset,
                latestOnNavigate, renderVersion, contractActionRunning, isLeavingPage, latestOnBack,
                carPriceCallbackId, "出入库申请"
            )
        }
    }
}
