/*
 * Bundles services, route values and screen state holders into a no-argument callable that
 * forwards all of them to openAddSalePage when called. It keeps the MutableState objects, not
 * their values, so each call hands over what the holders contain at that moment. Any writes
 * openAddSalePage makes land in the same holders the screen reads. Navigation goes through
 * latestOnNavigate, a State wrapping a function, so the function held at call time is the one
 * used.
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

/**
 * tempRouteBillId and params are fixed at construction. routeBillId is a MutableLongState, so the
 * value it carries is whatever it holds when the action runs.
 */
class OpenAddSaleAction(
    private val billService: BillService,
    private val scope: CoroutineScope,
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
    private val latestOnNavigate: State<Function2<String, Map<String, Any?>, Unit>>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, so their order must match openAddSalePage; several are
        // MutableIntState, and swapping two would still compile but mix up scroll positions.
        openAddSalePage(
            billService,
            scope,
            tempRouteBillId,
            params,
            currentTabIndex,
            routeBillId,
            navigatingToChild,
            isModifyBill,
            topMenuScrollState,
            topMenus,
            carSystemTagCarSystem,
            carSystemTagTip,
            carSystemTagClosed,
            topMenuData,
            basicScrollIndex,
            basicScrollOffset,
            basicShowMore,
            costScrollIndex,
            costScrollOffset,
            saleScrollIndex,
            saleScrollOffset,
            latestOnNavigate,
        )
    }
}
