/*
 * Provides a second route-and-params callable with the same thirteen captured values as the first
 * NavigateToChildFunction class, forwarding them with the route and params to
 * cashbookCustomerCreateCreatePageNavigateToChild on each call.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.BillDetail

/**
 * Because it is a separate class that does not override equals, an instance never equals a
 * NavigateToChildFunction, even when both are built from the same holders.
 */
internal class NavigateToChildSecondFunction(
    private val childNavigationPending: MutableState<Boolean>,
    private val skipReloadOnNextResume: MutableState<Boolean>,
    private val pageStateKey: String,
    private val buyFormScrollState: ScrollState,
    private val customer: MutableState<Map<String, Any?>>,
    private val formInterestedCars: MutableState<List<Map<String, Any?>>>,
    private val isCreate: MutableState<Boolean>,
    private val delList: MutableState<List<Map<String, Any?>>>,
    private val failList: MutableState<List<Map<String, Any?>>>,
    private val currentTab: MutableIntState,
    private val buyFormExpanded: MutableState<Boolean>,
    private val formSellBill: MutableState<BillDetail>,
    private val latestOnNavigate: State<(route: String, params: Map<String, Any?>) -> Unit>
) : (String, Map<String, Any?>) -> Unit {
    /**
     * pageStateKey is the only plain value captured and is fixed at construction. The rest are
     * state objects whose contents are read at call time.
     */
    override fun invoke(route: String, params: Map<String, Any?>) {
        cashbookCustomerCreateCreatePageNavigateToChild(
            childNavigationPending = childNavigationPending,
            skipReloadOnNextResume = skipReloadOnNextResume,
            pageStateKey = pageStateKey,
            buyFormScrollState = buyFormScrollState,
            customer = customer,
            formInterestedCars = formInterestedCars,
            isCreate = isCreate,
            delList = delList,
            failList = failList,
            currentTab = currentTab,
            buyFormExpanded = buyFormExpanded,
            formSellBill = formSellBill,
            latestOnNavigate = latestOnNavigate,
            route = route,
            params = params
        )
    }
}
