package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens the cost child page after the auth and capability checks pass. The child's navigation is
 * routed through navigateToChild with the page's current state.
 */
fun openAddCostPage(
    service: BillService,
    tempRouteBillId: Long,
    params: Map<String, Any?>?,
    currentTabIndex: MutableIntState,
    routeBillId: MutableLongState,
    navigatingToChild: MutableState<Boolean>,
    isModifyBill: MutableState<Boolean>,
    topMenuScrollState: ScrollState,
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
    latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>
) {
    // Both guards return silently before any state changes, so a refused request leaves the tab
    // and the route alone.
    if (!ensureOverviewAuthForEdit(service)) {
        return
    }
    if (!service.canAddCost()) {
        return
    }
    // The tab is set before the route opens, so the child page starts from tab 2.
    setTabIndex(currentTabIndex, 2)
    // A saved bill id takes precedence over the temporary route id.
    PageCreateRoutes.openCostPage(
        service,
        routeBillIdOf(routeBillId).takeIf { it != 0L } ?: tempRouteBillId,
        params
    ) { route, navParams ->
        navigateToChild(
            service,
            navigatingToChild,
            routeBillId,
            tempRouteBillId,
            isModifyBill,
            topMenuScrollState,
            currentTabIndex,
            topMenus,
            carSystemTagCarSystem,
            carSystemTagTip,
            carSystemTagClosed,
            topMenuData,
            basicScrollIndex,
            basicScrollOffset,
            basicShowMore,
            costScrollIndex,
            costScrollOffset,
            saleScrollIndex,
            saleScrollOffset,
            latestOnNavigate,
            route,
            navParams
        )
    }
}

/**
 * Same flow as the cost page. The extra asynchronous VIP check is why this one needs a coroutine
 * scope.
 */
fun openAddSalePage(
    service: BillService,
    scope: CoroutineScope,
    tempRouteBillId: Long,
    params: Map<String, Any?>?,
    currentTabIndex: MutableIntState,
    routeBillId: MutableLongState,
    navigatingToChild: MutableState<Boolean>,
    isModifyBill: MutableState<Boolean>,
    topMenuScrollState: ScrollState,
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
    latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>
) {
    if (!ensureOverviewAuthForEdit(service)) {
        return
    }
    if (!service.canAddSale()) {
        return
    }
    scope.launch {
        // The VIP check runs on the IO dispatcher inside the launched coroutine. Nothing below it
        // runs until the check returns, and a false result leaves the current tab and route
        // untouched.
        val vipOk = withContext(Dispatchers.IO) { vipOk() }
        if (!vipOk) return@launch
        // The tab switches only after the VIP check passes. The cost flow switches its tab before
        // opening, with no such check.
        setTabIndex(currentTabIndex, 3)
        PageCreateRoutes.openSalePage(
            service,
            routeBillIdOf(routeBillId).takeIf { it != 0L } ?: tempRouteBillId,
            params
        ) { route, navParams ->
            navigateToChild(
                service,
                navigatingToChild,
                routeBillId,
                tempRouteBillId,
                isModifyBill,
                topMenuScrollState,
                currentTabIndex,
                topMenus,
                carSystemTagCarSystem,
                carSystemTagTip,
                carSystemTagClosed,
                topMenuData,
                basicScrollIndex,
                basicScrollOffset,
                basicShowMore,
                costScrollIndex,
                costScrollOffset,
                saleScrollIndex,
                saleScrollOffset,
                latestOnNavigate,
                route,
                navParams
            )
        }
    }
}

/**
 * Takes a list-changed result from a child page and pushes it into the service before redrawing.
 */
private fun applyHecheListChanged(
    service: BillService,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    currentTabIndex: MutableIntState,
    result: Any?
) {
    val resultMap = result.asCreateEventMap()
    val dataMap = resultMap["data"].asCreateEventMap()
    // The list may come at the top level or under "data", keyed "hecheList" or "list".
    val hecheList = resultMap["hecheList"]
        ?: dataMap["hecheList"]
        ?: resultMap["list"]
        ?: dataMap["list"]
    // The service gets the list first, then is re-registered, and only then is the render
    // refreshed, so the refresh reads the new list. A missing list under all four keys passes null
    // on to the conversion.
    service.applyHecheList(hecheList.toCreatePlainList(), true)
    registerBillService(service, tempRouteBillId, routeBillId)
    CreatePageStateCache.markLocalChildUpdated()
    refreshRender(service, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, currentTabIndex)
}
