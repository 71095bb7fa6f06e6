/*
 * Decides, each time the create page is shown, whether to rebuild it from results applied locally
 * after a child page or to reload the bill from the server. When navigatingToChild is set, it
 * applies pending OCR and cost/sale updates and keeps modify mode. It then clears the
 * child-navigation cache and renders from the bill service. Otherwise it calls
 * refreshBillFromServer. A pending duplicate OCR navigation ends the run early. A return from a
 * child page ends with a short wait before pending prompts are shown.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.promptSchedulerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Suspends only for the final delay, so it must run inside a coroutine. Many of its parameters are
 * page states that it reads or writes in place.
 */
internal suspend fun observeBookCarCreatePage(
    navigatingToChild: MutableState<Boolean>,
    pendingOcrDuplicateNavigation: MutableState<Boolean>,
    billService: BillService,
    basicShowMore: MutableState<Boolean>,
    routeBillId: MutableLongState,
    tempRouteBillId: Long,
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
    costScrollIndex: MutableIntState,
    costScrollOffset: MutableIntState,
    saleScrollIndex: MutableIntState,
    saleScrollOffset: MutableIntState,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
    requestedRouteBillId: Long,
    renderVersion: MutableIntState,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isRefreshingPage: MutableState<Boolean>,
    routeIsSellCar: Boolean,
    params: Map<String, Any>,
    isLeavingPage: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>
) {
    // Only ever expands the basic section here. With no request, basicShowMore keeps its value.
    if (CreatePageStateCache.consumeBasicExpandRequested()) {
        basicShowMore.value = true
    }
    // Captured before navigatingToChild is reset below, so later steps still know whether this run
    // is a return from a child page. Because of &&, applyPendingOcrResult is not called at all on
    // a first entry, and its result is then false.
    val isReturningFromSystemChildPage = navigatingToChild.value
    // 后续所签的OCR入口页属于相关页，回退时不重新走接口数据
    val didApplyPendingOcrResult = isReturningFromSystemChildPage && applyPendingOcrResult(
        pendingOcrDuplicateNavigation = pendingOcrDuplicateNavigation,
        billService = billService,
        navigatingToChild = navigatingToChild,
        routeBillId = routeBillId,
        tempRouteBillId = tempRouteBillId,
        isModifyBill = isModifyBill,
        topMenuScrollState = topMenuScrollState,
        currentTabIndex = currentTabIndex,
        topMenus = topMenus,
        carSystemTagCarSystem = carSystemTagCarSystem,
        carSystemTagTip = carSystemTagTip,
        carSystemTagClosed = carSystemTagClosed,
        topMenuData = topMenuData,
        basicScrollIndex = basicScrollIndex,
        basicScrollOffset = basicScrollOffset,
        basicShowMore = basicShowMore,
        costScrollIndex = costScrollIndex,
        costScrollOffset = costScrollOffset,
        saleScrollIndex = saleScrollIndex,
        saleScrollOffset = saleScrollOffset,
        onNavigate = latestOnNavigate,
    )
    // Checked after the OCR step, which receives this state. When it is true the run stops here
    // and skips the cache reset, the refresh and the prompt.
    if (pendingOcrDuplicateNavigation.value) {
        return
    }
    // Like the OCR step, applyPendingCostSaleUpdates runs only on a return, because && skips it
    // otherwise.
    val didApplyPendingRouteBillUpdate = isReturningFromSystemChildPage && applyPendingCostSaleUpdates(
        carId = requestedRouteBillId,
        billService = billService,
        tempRouteBillId = tempRouteBillId,
        routeBillId = routeBillId,
        isModifyBill = isModifyBill,
    )
    // Consumed on every run that reaches this point, but it only changes the refresh choice when
    // returning from a child page.
    val shouldSkipServerRefresh = CreatePageStateCache.consumeSkipNextServerRefresh()
    // 系统子页因当前页处于修改账单导致，在返回当前页后不重新走接口了
    val shouldContinueModifyBill = isReturningFromSystemChildPage && (
        isModifyBill.value || billService.isModifyBill()
    )
    // Keeps the page in modify mode if either the page state or the bill service reports it. It is
    // never switched off here.
    if (shouldContinueModifyBill) {
        isModifyBill.value = true
    }
    // True only on a return where at least one local change or flag applies. For example, a return
    // with no OCR result, no cost/sale update, no skip flag and no modify mode gives false and
    // falls through to the server reload.
    val shouldRefreshByEvent = isReturningFromSystemChildPage &&
        (didApplyPendingOcrResult || didApplyPendingRouteBillUpdate || shouldSkipServerRefresh || shouldContinueModifyBill)
    // 到相关系统子页回退，执行一次后执行刷新
    if (isReturningFromSystemChildPage) {
        // The reset runs after the pending results were applied and before refreshing. As a
        // result, refreshBillFromServer sees navigatingToChild as false and gets the captured flag
        // separately.
        CreatePageStateCache.clear()
        CreatePageStateCache.clearChildNavigating()
        navigatingToChild.value = false
    }
    // Local path: registers the bill service for the route bill and re-renders from it without a
    // server call.
    if (shouldRefreshByEvent) {
        registerBillService(
            billService = billService,
            tempRouteBillId = tempRouteBillId,
            routeBillId = routeBillId,
        )
        refreshRender(
            billService = billService,
            carSystemTagCarSystem = carSystemTagCarSystem,
            carSystemTagTip = carSystemTagTip,
            carSystemTagClosed = carSystemTagClosed,
            topMenuData = topMenuData,
            renderVersion = renderVersion,
        )
    } else {
        // Taken on every first entry and on any return without local changes.
        refreshBillFromServer(
            billService = billService,
            scope = scope,
            tempRouteBillId = tempRouteBillId,
            routeBillId = routeBillId,
            isLoading = isLoading,
            isRefreshingPage = isRefreshingPage,
            routeIsSellCar = routeIsSellCar,
            params = params,
            isModifyBill = isModifyBill,
            isLeavingPage = isLeavingPage,
            navigatingToChild = navigatingToChild,
            onBack = latestOnBack,
            carSystemTagCarSystem = carSystemTagCarSystem,
            carSystemTagTip = carSystemTagTip,
            carSystemTagClosed = carSystemTagClosed,
            topMenuData = topMenuData,
            renderVersion = renderVersion,
            isReturningFromSystemChildPage = isReturningFromSystemChildPage,
        )
    }
    if (isReturningFromSystemChildPage) {
        // 回退完成后稍作延迟，再弹出待显示的提示
        delay(120)
        promptSchedulerService.tryShowPending()
    }
}
