/*
 * Wraps the page's shared state into a callback taking a route and a params map: an instance is
 * itself a (String, Map<String, Any>) -> Unit, so it can be passed wherever such a callback is
 * expected. Each call forwards both arguments to navigateFromBasic along with every field held
 * here. The Compose state holders are kept as objects, not values, so the callee reads them as
 * they are at call time and its writes land in the page's own state. Only tempRouteBillId is a
 * plain Long, fixed when the instance is built.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService

/** 以 (route, params) 调用 navigateFromBasic，并传入捕获的页面状态 */
internal class NavigateFromBasicHandler(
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
     * Nothing is stored between calls, so each call reaches navigateFromBasic again, even with the
     * same route and params.
     */
    override fun invoke(
        route: String,
        params: Map<String, Any>
    ) {
        // Named arguments make the order here independent of navigateFromBasic's parameter list,
        // but a renamed or added parameter there must be mirrored both here and in the
        // constructor. latestOnNavigate is handed over as its State holder, so the callee reads
        // the callback's current value.
        navigateFromBasic(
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
