/*
 * Turns openCarPricePage into a no-argument callback that forwards everything the constructor
 * captured. Four values are fixed at construction: tempRouteBillId, the params map, the
 * routeIsAssess flag and carPriceCallbackId. A different callback id or assess flag therefore
 * needs a new instance. The Compose state holders are shared objects read at call time. Unlike the
 * add-sale handler, no CoroutineScope is taken or passed on.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService

/** 无参调用 openCarPricePage，并传入捕获的页面状态 */
internal class OpenCarPricePageHandler(
    private val billService: BillService,
    private val tempRouteBillId: Long,
    private val params: Map<String, Any>,
    private val routeIsAssess: Boolean,
    private val carPriceCallbackId: String,
    private val navigatingToChild: MutableState<Boolean>,
    private val routeBillId: MutableLongState,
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
) : () -> Unit {
    /**
     * Every call sends the same fixed params, routeIsAssess and carPriceCallbackId, so repeated
     * calls differ only in what the shared state holders contain at the time.
     */
    override fun invoke() {
        // Arguments are matched by name, so a parameter renamed in openCarPricePage must be
        // renamed here too. One added there needs a new constructor field and a new entry in this
        // call.
        openCarPricePage(
            billService = billService,
            tempRouteBillId = tempRouteBillId,
            params = params,
            routeIsAssess = routeIsAssess,
            carPriceCallbackId = carPriceCallbackId,
            navigatingToChild = navigatingToChild,
            routeBillId = routeBillId,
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
            latestOnNavigate = latestOnNavigate
        )
    }
}
