/*
 * Packages the add-cost action as a no-argument callback: construction fixes the service,
 * tempRouteBillId, the params map and the shared state holders, and each invocation hands them all
 * to openAddCostPage. Nothing is supplied at call time, so what the action sees can only change
 * through the values inside the state holders. params stays the same map for the object's whole
 * life.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService

private class BookCarCreateOpenAddCostAction(
    private val billService: BillService,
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
    private val latestOnNavigate: androidx.compose.runtime.State<(String, Map<String, Any>) -> Unit>
) : Function0<Unit> {
    override fun invoke() {
        // This order differs from the other wrappers' lists: params and currentTabIndex come
        // before routeBillId here. Any edit must be checked against openAddCostPage's own
        // parameter order, since many neighbours share a type and a mix-up still compiles.
        openAddCostPage(billService, tempRouteBillId, params, currentTabIndex, routeBillId, navigatingToChild, isModifyBill, topMenuScrollState, topMenus, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, basicScrollIndex, basicScrollOffset, basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex, saleScrollOffset, latestOnNavigate)
    }
}
