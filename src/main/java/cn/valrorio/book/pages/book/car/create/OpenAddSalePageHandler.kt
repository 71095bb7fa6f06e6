/*
 * Turns openAddSalePage into a no-argument callback, so it can be attached to an action that
 * supplies nothing. Unlike the route handlers, the params map is fixed at construction, and a
 * CoroutineScope is passed on for the callee to use. The remaining Compose state holders are
 * shared objects, read and written at the moment of the call. A stale params map stays stale until
 * a new instance is built.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService

import kotlinx.coroutines.CoroutineScope

/** 无参调用 openAddSalePage，并传入捕获的页面状态 */
internal class OpenAddSalePageHandler(
    private val billService: BillService,
    private val scope: CoroutineScope,
    private val tempRouteBillId: Long,
    private val params: Map<String, Any>,
    private val currentTabIndex: MutableIntState,
    private val routeBillId: MutableLongState,
    private val navigatingToChild: MutableState<Boolean>,
    private val isModifyBill: MutableState<Boolean>,
    private val topMenuScrollState: ScrollState,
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
) : () -> Unit {
    /**
     * Each call reuses the same captured params and scope. Nothing varies between calls except
     * what the state holders contain at that time.
     */
    override fun invoke() {
        // The constructor takes currentTabIndex before routeBillId and navigatingToChild, which
        // differs from the route handlers' order, so any code building this class with positional
        // arguments must follow this class's own list. The call itself uses names, so its order
        // does not matter.
        openAddSalePage(
            billService = billService,
            scope = scope,
            tempRouteBillId = tempRouteBillId,
            params = params,
            currentTabIndex = currentTabIndex,
            routeBillId = routeBillId,
            navigatingToChild = navigatingToChild,
            isModifyBill = isModifyBill,
            topMenuScrollState = topMenuScrollState,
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
            latestOnNavigate = latestOnNavigate
        )
    }
}
