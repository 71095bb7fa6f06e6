/*
 * Bundles services, route values and screen state holders into a one-argument callable. The menu
 * id arrives at call time and is passed to openBillMenu after everything fixed at construction.
 * Holders are kept as objects, so each call works on their current contents. latestOnNavigate and
 * latestOnBack supply whichever navigate and back functions they hold when called.
 * carPriceCallbackId, routeIsAssess and tempRouteBillId are plain values frozen when the instance
 * is built.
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
 * The carSystemTag holders, topMenuData and basicShowMore are typed nullable here, unlike in
 * OpenAddSaleAction; MutableState is invariant, so the same holder objects cannot be handed to
 * both classes.
 */
class OpenBillMenuAction(
    private val billService: BillService,
    private val scope: CoroutineScope,
    private val routeIsAssess: Boolean,
    private val params: Map<String, Any?>,
    private val tempRouteBillId: Long,
    private val routeBillId: MutableLongState,
    private val navigatingToChild: MutableState<Boolean>,
    private val isModifyBill: MutableState<Boolean>,
    private val topMenuScrollState: ScrollState,
    private val currentTabIndex: MutableIntState,
    private val topMenus: MutableState<Boolean>,
    private val carSystemTagCarSystem: MutableState<String?>,
    private val carSystemTagTip: MutableState<String?>,
    private val carSystemTagClosed: MutableState<Boolean?>,
    private val topMenuData: MutableState<List<List<BillMenuItem>>?>,
    private val basicScrollIndex: MutableIntState,
    private val basicScrollOffset: MutableIntState,
    private val basicShowMore: MutableState<Boolean?>,
    private val costScrollIndex: MutableIntState,
    private val costScrollOffset: MutableIntState,
    private val saleScrollIndex: MutableIntState,
    private val saleScrollOffset: MutableIntState,
    private val latestOnNavigate: State<Function2<String, Map<String, Any?>, Unit>>,
    private val renderVersion: MutableIntState,
    private val contractActionRunning: MutableState<Boolean>,
    private val isLeavingPage: MutableState<Boolean>,
    private val latestOnBack: State<Function0<Unit>>,
    private val carPriceCallbackId: String,
) : (String) -> Unit {
    override fun invoke(menuId: String) {
        // Positional call: menuId goes last, and the order must follow openBillMenu's parameters,
        // where adjacent MutableIntState slots would silently accept a swap.
        openBillMenu(
            billService,
            scope,
            routeIsAssess,
            params,
            tempRouteBillId,
            routeBillId,
            navigatingToChild,
            isModifyBill,
            topMenuScrollState,
            currentTabIndex,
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
            renderVersion,
            contractActionRunning,
            isLeavingPage,
            latestOnBack,
            carPriceCallbackId,
            menuId,
        )
    }
}
