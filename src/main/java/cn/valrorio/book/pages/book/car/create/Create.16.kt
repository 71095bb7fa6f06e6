package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.pages.book.car.create.components.PageBasic
import cn.valrorio.book.pages.book.car.create.components.PageCosts
import cn.valrorio.book.pages.book.car.create.components.PageMenus
import cn.valrorio.book.pages.book.car.create.components.PageSales
import cn.valrorio.book.services.BillService
import kotlinx.coroutines.CoroutineScope

// Page 2 keeps mode 2, every other page switches to mode 3.
internal fun bookCarCreateCreateViewLambda226(modeState: MutableIntState, it: Int): Unit {
    modeState.intValue = if (it != 2) 3 else 2
    return Unit
}


/**
 * Same rule as the lambda above: only page index 2 yields mode 2. Index 0, 1 or 3 yields 3.
 */
internal fun bookCarCreateCreateViewLambda228(modeState: MutableIntState, it: Int): Unit {
    modeState.intValue = if (it != 2) 3 else 2
    return Unit
}


// Content of one pager page: 0 menus, 1 basic info, 2 costs, 3 sales.
@Composable
internal fun PagerScope.bookCarCreateCreateViewLambda276(
    service: BillService,
    scope: CoroutineScope,
    params: Map<*, *>,
    flag: Boolean,
    scrollState: ScrollState,
    firstState: State<*>,
    secondState: State<*>,
    defaultId: Long,
    menuLoadingState: MutableState<Boolean>,
    menuGroupsState: MutableState<List<List<BillMenuItem>>?>,
    idState: MutableLongState,
    pendingState: MutableState<*>,
    formState: MutableState<*>,
    modeState: MutableIntState,
    firstListState: MutableState<*>,
    secondListState: MutableState<*>,
    thirdListState: MutableState<*>,
    basicFirstState: MutableIntState,
    basicSecondState: MutableIntState,
    basicFlagState: MutableState<Boolean>,
    costFirstState: MutableIntState,
    costSecondState: MutableIntState,
    saleFirstState: MutableIntState,
    saleSecondState: MutableIntState,
    countState: MutableIntState,
    extraFirstState: MutableState<*>,
    extraSecondState: MutableState<*>,
    text: String,
    basicThirdState: MutableIntState,
    basicFourthState: MutableIntState,
    toggleState: MutableState<*>,
    page: Int
): Unit {
    // Only indices 0 to 3 draw anything. Any other page index leaves the page empty.
    when (page) {
        0 -> {
            PageMenus(
                service,
                loading = menuLoadingState.value,
                menus = menuGroupsState.value,
                onRefresh = { refresh ->
                    bookCarCreateCreateViewLambda230(scope, service, menuLoadingState, refresh)
                },
                onMenuClick = remember(service, params, flag, scrollState, firstState, scope, secondState) {
                    // This callback is rebuilt only when one of the remember keys changes. The
                    // state holders it captures are read on use, so their values stay current.
                    // Plain values such as defaultId and text keep whatever they were when the
                    // callback was last built.
                    bookCarCreateCreateViewRef2(
                        service, scope, flag, params, defaultId, idState, pendingState, formState, scrollState,
                        modeState, menuLoadingState, firstListState, secondListState, thirdListState,
                        menuGroupsState, basicFirstState, basicSecondState, basicFlagState, costFirstState,
                        costSecondState, saleFirstState, saleSecondState, firstState, countState,
                        extraFirstState, extraSecondState, secondState, text
                    )
                }
            )
        }

        1 -> {
            PageBasic(
                Modifier.fillMaxSize(),
                service,
                false,
                basicFlagState.value,
                false,
                basicFirstState.intValue,
                basicSecondState.intValue,
                countState.intValue,
                basicThirdState.intValue,
                basicFourthState.intValue,
                { bookCarCreateCreateViewLambda233(basicFourthState) },
                remember(service, scrollState, firstState) {
                    // Keyed only on service, scrollState and firstState. A change to params or
                    // flag keeps the earlier callback.
                    bookCarCreateCreateViewRef4(
                        service, pendingState, idState, defaultId, formState, scrollState, modeState,
                        menuLoadingState, firstListState, secondListState, thirdListState, menuGroupsState,
                        basicFirstState, basicSecondState, basicFlagState, costFirstState, costSecondState,
                        saleFirstState, saleSecondState, firstState
                    )
                },
                remember(service, scrollState, firstState, params, flag) {
                    // Unlike the callback above, this one is also keyed on params and flag,
                    // because it captures both as plain values.
                    bookCarCreateCreateViewRef5(
                        service, defaultId, params, flag, text, pendingState, idState, formState, scrollState,
                        modeState, menuLoadingState, firstListState, secondListState, thirdListState,
                        menuGroupsState, basicFirstState, basicSecondState, basicFlagState, costFirstState,
                        costSecondState, saleFirstState, saleSecondState, firstState
                    )
                },
                { bookCarCreateCreateViewLambda237(service, formState) },
                { checked -> bookCarCreateCreateViewLambda239(service, formState, checked) },
                remember(service) { bookCarCreateCreateViewRef8(service, formState) },
                null,
                {
                    bookCarCreateCreateViewLambda242(
                        service, formState, firstListState, secondListState, thirdListState, menuGroupsState,
                        countState
                    )
                },
                { bookCarCreateCreateViewLambda244(basicFlagState) },
                { checked -> bookCarCreateCreateViewLambda246(toggleState, checked) },
                { checked -> bookCarCreateCreateViewLambda248(basicFlagState, checked) },
                { first, second -> bookCarCreateCreateViewLambda250(basicFirstState, basicSecondState, first, second) }
            )
        }

        2 -> {
            // A stored id of 0 means none is set, so the page falls back to defaultId. For
            // example, idState 0 with defaultId 42 gives 42, while idState 7 gives 7.
            val billId = idState.longValue.takeIf { it != 0L } ?: defaultId
            // The current mode is passed in, so this page re-renders whenever one of the
            // page-change lambdas writes mode 2 or 3.
            PageCosts(
                Modifier.fillMaxSize(),
                service,
                billId,
                costFirstState.intValue,
                costSecondState.intValue,
                modeState.intValue,
                showCostAddBtn(service),
                false,
                service.hasNoCostAuthority(),
                service.isModifyCost(),
                service.isStaffGetCost(),
                service.canDeleteCost(),
                service.overviewAuth(),
                { bookCarCreateCreateViewLambda253(service, it) },
                { bookCarCreateCreateViewLambda255(service, it) },
                remember(service, scrollState, firstState) {
                    // This callback gets the same arguments and keys as the basic page's one
                    // above, so all three pages act on one shared set of form and list states.
                    bookCarCreateCreateViewRef17(
                        service, pendingState, idState, defaultId, formState, scrollState, modeState,
                        menuLoadingState, firstListState, secondListState, thirdListState, menuGroupsState,
                        basicFirstState, basicSecondState, basicFlagState, costFirstState, costSecondState,
                        saleFirstState, saleSecondState, firstState
                    )
                },
                {
                    // This callback gets the same states as the basic page's handler, plus the
                    // value this page hands back.
                    bookCarCreateCreateViewLambda258(
                        service, formState, firstListState, secondListState, thirdListState, menuGroupsState,
                        countState, it
                    )
                },
                { first, second -> bookCarCreateCreateViewLambda260(costFirstState, costSecondState, first, second) },
                remember(service, params, scrollState, firstState) {
                    // Keyed on params as well, since params is captured directly rather than
                    // through a state holder.
                    bookCarCreateCreateViewRef20(
                        service, defaultId, params, modeState, idState, pendingState, formState, scrollState,
                        menuLoadingState, firstListState, secondListState, thirdListState, menuGroupsState,
                        basicFirstState, basicSecondState, basicFlagState, costFirstState, costSecondState,
                        saleFirstState, saleSecondState, firstState
                    )
                }
            )
        }

        3 -> {
            // This value is read once and passed on, so the sales page gets the same overview
            // permission the costs page asks the service for.
            val overviewAuth = service.overviewAuth()
            // Same fallback as the costs page: an id of 0 is replaced by defaultId, so both pages
            // load the same bill.
            val billId = idState.longValue.takeIf { it != 0L } ?: defaultId
            PageSales(
                Modifier.fillMaxSize(),
                service,
                billId,
                saleFirstState.intValue,
                saleSecondState.intValue,
                modeState.intValue,
                showSaleAddBtn(service),
                false,
                service.hasNoSaleAuthority(),
                service.isModifySale(),
                service.isStaffGetSale(),
                service.isOnlyStaffSale(),
                service.canDeleteSale(),
                overviewAuth,
                service.canSwitchSaleStatus(),
                { bookCarCreateCreateViewLambda264(service, it) },
                { bookCarCreateCreateViewLambda266(service, it) },
                { bookCarCreateCreateViewLambda268(service, it) },
                remember(service, scrollState, firstState) {
                    // This callback gets the same arguments and keys as the basic and costs
                    // callbacks, so the shared states stay consistent across pages.
                    bookCarCreateCreateViewRef25(
                        service, pendingState, idState, defaultId, formState, scrollState, modeState,
                        menuLoadingState, firstListState, secondListState, thirdListState, menuGroupsState,
                        basicFirstState, basicSecondState, basicFlagState, costFirstState, costSecondState,
                        saleFirstState, saleSecondState, firstState
                    )
                },
                {
                    bookCarCreateCreateViewLambda271(
                        service, formState, firstListState, secondListState, thirdListState, menuGroupsState,
                        countState, it
                    )
                },
                { first, second -> bookCarCreateCreateViewLambda273(saleFirstState, saleSecondState, first, second) },
                remember(service, scope, params, scrollState, firstState) {
                    // This is the only tail callback that captures the coroutine scope, so scope
                    // is part of its keys. A new scope builds a new callback.
                    bookCarCreateCreateViewRef28(
                        service, scope, defaultId, params, modeState, idState, pendingState, formState,
                        scrollState, menuLoadingState, firstListState, secondListState, thirdListState,
                        menuGroupsState, basicFirstState, basicSecondState, basicFlagState, costFirstState,
                        costSecondState, saleFirstState, saleSecondState, firstState
                    )
                }
            )
        }

        else -> {
        }
    }
    return Unit
}
