package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import cn.valrorio.book.pages.book.car.create.components.AssessStatistics
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.pages.book.car.create.components.BillMenus
import cn.valrorio.book.pages.book.car.create.components.BillTabbar
import cn.valrorio.book.pages.book.car.create.components.CarSystemTag
import cn.valrorio.book.pages.book.car.create.components.Statistics
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.models.BillDetail
import kotlinx.coroutines.CoroutineScope

// Main column of the create page: the error page when initialisation failed,
// otherwise the system tag, bill menus, statistics, the page pager and the tab bar.
// Tapping the content clears the current focus.
@Composable
private fun BookCarCreatePageContentLambda287(
    manager: FocusManager,
    service: BillService,
    isInitLoading: kotlin.Boolean,
    lightTabBarHidden: kotlin.Boolean,
    scrollState: ScrollState,
    query: MutableMap<String, String>,
    isCustomerSell: kotlin.Boolean,
    tempBillId: State<Int?>,
    scope: CoroutineScope,
    billId: State<Int?>,
    useDemoConfig: kotlin.Boolean,
    billDetail: BillDetail,
    showSellApplySubmit: kotlin.Boolean,
    isLightTabBarEnabled: kotlin.Boolean,
    initErrorType: MutableState<CreateInitErrorType?>,
    errorRetryCounter: MutableIntState,
    billInputMenuItems: MutableState<Map<String, TemplateDetailItem>?>,
    resolvedCostsTemplate: MutableState<TemplateDataType?>,
    salePageTemplate: MutableState<TemplateDataType?>,
    inputsVisible: MutableState<Boolean>,
    menuTemplateRows: MutableState<List<List<BillMenuItem>>>,
    priceDetail: kotlin.Long,
    billTimestamp: MutableLongState,
    flag: MutableState<CarBaseData.BillCostsFlag?>,
    isCurrentTabSale: MutableState<Boolean>,
    selectedTabIndex: MutableIntState,
    costInitCallbackCounter: MutableIntState,
    taxTypeInitCallbackCounter: MutableIntState,
    pageCount: MutableState<Int>,
    pageCount1: MutableIntState,
    onceBillDetailInRemarkRef: MutableIntState,
    pageCount2: MutableIntState,
    dfsCounter: MutableIntState,
    tabBarRefreshKey: MutableIntState,
    viewportSize: MutableState<Size>,
    onceFailCountRef: MutableState<Boolean>,
    sourceId: String,
    pagerState: PagerState,
    isPagerScrollLocked: MutableState<Boolean>,
    carSourceInInit: MutableIntState,
    currentTabIndex: MutableIntState,
    isTabbarLocked: MutableState<Boolean>,
) = Column(
    modifier = Modifier
        .fillMaxSize()
        .pointerInput(manager) {
            // The tap detector is on the parent, so taps that a child consumes first never clear
            // focus. Keying on manager restarts the detector if a different FocusManager is
            // passed.
            detectTapGestures(onTap = { manager.clearFocus() })
        },
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
    // Read once into a local so the null check smart-casts; a MutableState property cannot be
    // smart-cast directly.
    val errorType = initErrorType.value
    if (errorType != null) {
        CreateErrorPage(
            errorType,
            {
                // The retry only bumps the counter. Running initialisation again is left to
                // whatever observes errorRetryCounter, and the error page stays until
                // initErrorType is cleared.
                errorRetryCounter.intValue = errorRetryCounter.intValue + 1
            }
        )
    } else {
        // The tag is editable exactly when the light tab bar is not hidden.
        CarSystemTag(
            service = service,
            inputMenuItems = billInputMenuItems.value,
            costsTemplate = resolvedCostsTemplate.value,
            saleTemplate = salePageTemplate.value,
            isLoading = isInitLoading,
            isEditable = !lightTabBarHidden
        )
        // Reading these states during composition makes this column recompose when the menu
        // visibility or rows change.
        val showMenuBar = inputsVisible.value
        val menuItems = menuTemplateRows.value
        // Only the listed values are keys. priceDetail is a plain Long captured when the handler
        // is built, so a new priceDetail does not reach it until one of these keys changes; the
        // state holders passed alongside are read through, so their current values are seen.
        val onMenuAction = remember(
            service,
            query,
            isCustomerSell,
            scrollState,
            tempBillId,
            scope,
            billId
        ) {
            BookCarCreatePage_MenuState(
                service,
                scope,
                isCustomerSell,
                query,
                priceDetail,
                billTimestamp,
                flag,
                isCurrentTabSale,
                scrollState,
                selectedTabIndex,
                inputsVisible,
                billInputMenuItems,
                resolvedCostsTemplate,
                salePageTemplate,
                menuTemplateRows,
                costInitCallbackCounter,
                taxTypeInitCallbackCounter,
                pageCount,
                pageCount1,
                onceBillDetailInRemarkRef,
                pageCount2,
                dfsCounter,
                tempBillId,
                tabBarRefreshKey,
                viewportSize,
                onceFailCountRef,
                billId,
                sourceId
            )
        }
        BillMenus(
            service = service,
            visible = showMenuBar,
            rows = menuItems,
            scrollState = scrollState,
            onItemClick = onMenuAction
        )
        // Changing tabBarRefreshKey discards and recreates the statistics block, dropping any
        // state remembered inside it; this is how the tab bar refresh forces it to start over.
        key(tabBarRefreshKey.intValue) {
            if (useDemoConfig) {
                // Both statistics variants report index changes into the same selectedTabIndex
                // that the tab bar reads.
                AssessStatistics(
                    service = service,
                    onIndexChange = { index ->
                        selectedTabIndex.intValue = index
                    }
                )
            } else {
                Statistics(
                    service = service,
                    detail = billDetail,
                    onIndexChange = { index ->
                        selectedTabIndex.intValue = index
                    }
                )
            }
        }
        // weight(1f) gives the pager whatever height the fixed rows above and the bars below leave
        // over, so those rows keep their natural size.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth().customKeyboardPan(),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false
        ) {
            // userScrollEnabled only blocks swipe gestures; pagerState can still change the page
            // from code while the pager is locked.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !isPagerScrollLocked.value,
                pageContent = { page ->
                    BookCarCreatePageTabContent(
                        service,
                        scope,
                        query,
                        isCustomerSell,
                        scrollState,
                        tempBillId,
                        billId,
                        priceDetail,
                        inputsVisible,
                        menuTemplateRows,
                        billTimestamp,
                        flag,
                        isCurrentTabSale,
                        selectedTabIndex,
                        billInputMenuItems,
                        resolvedCostsTemplate,
                        salePageTemplate,
                        costInitCallbackCounter,
                        taxTypeInitCallbackCounter,
                        pageCount,
                        pageCount1,
                        onceBillDetailInRemarkRef,
                        pageCount2,
                        dfsCounter,
                        tabBarRefreshKey,
                        viewportSize,
                        onceFailCountRef,
                        sourceId,
                        carSourceInInit,
                        currentTabIndex,
                        isPagerScrollLocked,
                        page
                    )
                }
            )
        }
        // The send and cancel bar appears only after initial loading has finished, and only when
        // showSellApplySubmit is set.
        if (showSellApplySubmit && !isInitLoading) {
            // Keyed on service, query and tempBillId, so a new bill id rebuilds the send handler
            // instead of keeping the old one.
            val onSendClicked = remember(service, query, tempBillId) {
                BookCarCreatePageSendState(
                    service,
                    query,
                    tempBillId
                )
            }
            val onCanceledClicked = remember(service, query, tempBillId) {
                BookCarCreatePageInitInCreateMode(
                    service,
                    query,
                    tempBillId
                )
            }
            CustomerSellCarSendBar(
                onSendClicked,
                onCanceledClicked
            )
        }
        // Reading selectedTabIndex here makes the tab bar recompose whenever any of the index
        // callbacks above change it.
        val tabValue = selectedTabIndex.intValue
        val isOpenBill = tabbarCanModifyInfo(service)
        val billTabbarEditable = !isTabbarLocked.value
        val showCostPage = showCostAddBtn(service)
        val showSalePage = showSaleAddBtn(service)
        // Not remembered, so a new lambda is created on every recomposition; it only writes the
        // selected index.
        val onClickCallback: (Int) -> Unit = { index ->
            selectedTabIndex.intValue = index
        }
        // priceDetail is again captured by value and is not among the keys.
        val onTabClickCallback = remember(
            service,
            query,
            scrollState,
            tempBillId
        ) {
            BookCarCreatePageEntrySetReturnEventStateHandler(
                service,
                priceDetail,
                query,
                selectedTabIndex,
                billTimestamp,
                flag,
                isCurrentTabSale,
                scrollState,
                inputsVisible,
                billInputMenuItems,
                resolvedCostsTemplate,
                salePageTemplate,
                menuTemplateRows,
                costInitCallbackCounter,
                taxTypeInitCallbackCounter,
                pageCount,
                pageCount1,
                onceBillDetailInRemarkRef,
                pageCount2,
                dfsCounter,
                tempBillId
            )
        }
        val onAddBillDetail = remember(
            service,
            scope,
            query,
            scrollState,
            tempBillId
        ) {
            BookCarCreatePageToggleInfoHandler(
                service,
                scope,
                priceDetail,
                query,
                selectedTabIndex,
                billTimestamp,
                flag,
                isCurrentTabSale,
                scrollState,
                inputsVisible,
                billInputMenuItems,
                resolvedCostsTemplate,
                salePageTemplate,
                menuTemplateRows,
                costInitCallbackCounter,
                taxTypeInitCallbackCounter,
                pageCount,
                pageCount1,
                onceBillDetailInRemarkRef,
                pageCount2,
                dfsCounter,
                tempBillId
            )
        }
        // Unlike the other tab bar handlers, this one is also rebuilt when isCustomerSell or
        // billId changes.
        val toggleSendApplyCustomerInfo =
            remember(service, scope, query, isCustomerSell, billId, tempBillId) {
                BookCarCreatePageToggleSendApplyCustomerInfo(
                    service,
                    scope,
                    isCurrentTabSale,
                    priceDetail,
                    billTimestamp,
                    query,
                    isCustomerSell,
                    flag,
                    onceFailCountRef,
                    billId,
                    tempBillId
                )
            }
        BillTabbar(
            service = service,
            index = tabValue,
            isLightTabBar = isLightTabBarEnabled,
            isEnabled = isOpenBill,
            isNotLocked = billTabbarEditable,
            showCostAdd = showCostPage,
            showSaleAdd = showSalePage,
            onIndexChange = onClickCallback,
            onTabSelect = onTabClickCallback,
            onAdd = onAddBillDetail,
            onAddCost = toggleSendApplyCustomerInfo
        )
    }
}
