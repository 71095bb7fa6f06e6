/*
 * Adapts child-page navigation into a callable taking a route string and a params map. The first
 * class stores the page's navigation flags, its state key, the buy-form scroll state, the form and
 * list state holders, the tab index and a State wrapping the navigate callback. On each call it
 * forwards all of these, with the route and params, to
 * cashbookCustomerCreateCreatePageNavigateToChild. A second class of the same shape passes its two
 * arguments on as childKey and childParams instead.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillDetail

/**
 * Each state field is a holder owned by the page, and the same holder objects are handed on, so
 * any write the callee makes through them is seen by the page.
 */
internal class NavigateToChildFunction(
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
     * latestOnNavigate is passed as a State, so the navigation callback read inside the callee is
     * whatever lambda the State holds when the call runs, not the one present at construction.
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

/**
 * 子页面导航的函数引用，调用时转发给 navigateToChild。
 */
internal class NavigateToChildFunction(
    private val childNavigationPendingDelegate: MutableState<Boolean>,
    private val skipReloadOnNextResumeDelegate: MutableState<Boolean>,
    private val pageStateKey: String,
    private val buyFormScrollState: ScrollState,
    private val customerDelegate: MutableState<Map<String, Any?>>,
    private val formInterestedCarsDelegate: MutableState<List<Map<String, Any?>>>,
    private val isCreateDelegate: MutableState<Boolean>,
    private val delListDelegate: MutableState<List<Map<String, Any?>>>,
    private val failListDelegate: MutableState<List<Map<String, Any?>>>,
    private val currentTabDelegate: MutableIntState,
    private val buyFormExpandedDelegate: MutableState<Boolean>,
    private val formSellBillDelegate: MutableState<BillDetail>,
    private val latestOnNavigateDelegate: State<(String, Map<String, Any>) -> Unit>,
) : Function2<String, Map<String, Any>, Unit> {
    /**
     * The first argument is forwarded as childKey and the second as childParams. This variant's
     * params map and callback type use non-null values (Map<String, Any>), unlike the class above.
     */
    override fun invoke(p1: String, p2: Map<String, Any>) = cashbookCustomerCreateCreatePageNavigateToChild(
        childNavigationPendingDelegate = childNavigationPendingDelegate,
        skipReloadOnNextResumeDelegate = skipReloadOnNextResumeDelegate,
        pageStateKey = pageStateKey,
        buyFormScrollState = buyFormScrollState,
        customerDelegate = customerDelegate,
        formInterestedCarsDelegate = formInterestedCarsDelegate,
        isCreateDelegate = isCreateDelegate,
        delListDelegate = delListDelegate,
        failListDelegate = failListDelegate,
        currentTabDelegate = currentTabDelegate,
        buyFormExpandedDelegate = buyFormExpandedDelegate,
        formSellBillDelegate = formSellBillDelegate,
        latestOnNavigateDelegate = latestOnNavigateDelegate,
        childKey = p1,
        childParams = p2,
    )
}
