/*
 * Gives navigateToChild the same callback form as the basic-page handler, so either can be passed
 * where a (String, Map<String, Any>) -> Unit is expected. The constructor takes the same state
 * holders in the same order, and invoke adds the caller's route and params. Because the holders
 * are shared objects, a call sees their current contents and its changes reach the page directly.
 * tempRouteBillId is the one plain value, and it keeps whatever it held at construction.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService

/** 以 (route, params) 调用 navigateToChild，并传入捕获的页面状态 */
internal class NavigateToChildHandler(
    private val billService: BillService,
    private val navigatingToChild: MutableState<Boolean>,
    private val routeBillId: MutableLongState,
    private val tempRouteBillId: Long,
    private val isModifyBill: MutableState<Boolean>,
    private val topMenuScrollState: ScrollState,
    private val currentTabIndex: MutableIntState,
    private val topMenus: MutableState<Boolean>,
    private val carSystemTagCarSystem: MutableState<String>,
    private val carSystemTagTip: MutableState<String>,
    private val carSystemTagClosed: MutableState<Boolean>,
    private val topMenuData: MutableState<List<List<BillMenuItem>>>,
    private val basicScrollIndex: MutableIntState,
    private val basicScrollOffset: MutableIntState,
    private val basicShowMore: MutableState<Boolean>,
    private val costScrollIndex: MutableIntState,
    private val costScrollOffset: MutableIntState,
    private val saleScrollIndex: MutableIntState,
    private val saleScrollOffset: MutableIntState,
    private val latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
) : (String, Map<String, Any>) -> Unit {
    /**
     * Holds no state of its own; every call simply passes the route and params through to
     * navigateToChild.
     */
    override fun invoke(
        route: String,
        params: Map<String, Any>
    ) {
        // Matching is by parameter name, so navigateToChild may list its parameters in any order.
        // A parameter added or renamed there fails to compile until both this call and the
        // constructor change to match.
        navigateToChild(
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
            latestOnNavigate = latestOnNavigate,
            route = route,
            params = params
        )
    }
}
