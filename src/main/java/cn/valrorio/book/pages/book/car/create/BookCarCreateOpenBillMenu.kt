/*
 * Adapts openBillMenu to a one-string callback. Everything it needs beyond the menu value is
 * captured once at construction: a coroutine scope, the route flags, the bill ids, the shared
 * state holders, and both the navigation and back callbacks held as State. The string passed to
 * invoke is appended as the last argument. The captured scope and state holders are the caller's
 * own objects, so any work launched in that scope and any writes through those holders act on the
 * caller's lifecycle and UI state.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService
import kotlinx.coroutines.CoroutineScope

private class BookCarCreateOpenBillMenu(
    private val billService: BillService,
    private val scope: CoroutineScope,
    private val routeIsAssess: Boolean,
    private val params: Map<String, Any>,
    private val tempRouteBillId: Long,
    private val routeBillId: MutableLongState,
    private val navigatingToChild: MutableState<Boolean>,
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
    private val latestOnNavigate: androidx.compose.runtime.State<(String, Map<String, Any>) -> Unit>,
    private val renderVersion: MutableIntState,
    private val contractActionRunning: MutableState<Boolean>,
    private val isLeavingPage: MutableState<Boolean>,
    private val latestOnBack: androidx.compose.runtime.State<() -> Unit>,
    private val carPriceCallbackId: String
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        // Seven MutableState<Boolean> and eight MutableIntState values travel by position here, so
        // the compiler cannot catch two of them swapped. The call-time value must stay last.
        openBillMenu(billService, scope, routeIsAssess, params, tempRouteBillId, routeBillId, navigatingToChild, isModifyBill, topMenuScrollState, currentTabIndex, topMenus, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, basicScrollIndex, basicScrollOffset, basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex, saleScrollOffset, latestOnNavigate, renderVersion, contractActionRunning, isLeavingPage, latestOnBack, carPriceCallbackId, value)
    }
}
