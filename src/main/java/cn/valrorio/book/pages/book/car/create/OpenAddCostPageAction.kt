/*
 * Bundles every state that openAddCostPage needs into one no-argument callback, so a UI handler
 * can open the add-cost page without carrying those states itself. On each call, every constructor
 * value is forwarded unchanged by name. The action holds references to the MutableState and
 * ScrollState objects, not copies of their values, so any writes openAddCostPage makes to them
 * reach the page that created them.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService

/** 构造时绑定整套 openAddCostPage 状态，调用时打开添加费用页面。 */
class OpenAddCostPageAction(
    private val billService: BillService,
    private val tempRouteBillId: Long,
    private val params: Map<String, Any?>,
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
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) : () -> Unit {
    /**
     * tempRouteBillId and params are plain values fixed at construction, so a different route id
     * or parameter map needs a new action instance, while the state holders are read live at call
     * time.
     */
    override fun invoke() {
        // latestOnNavigate is passed as a State instead of a bare lambda, so the navigation
        // callback that is current at the moment of the call is the one used.
        openAddCostPage(
            billService = billService,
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
            latestOnNavigate = latestOnNavigate,
        )
    }
}
