/*
 * Wraps the bill page's child-navigation step as an object of type (String, Map<String, Any>) ->
 * Unit. The constructor captures the service, the Compose state holders and the callback holder,
 * and each call forwards them, followed by the route and its arguments, to navigateToChild. The
 * state holders are kept by reference, so anything navigateToChild writes through them reaches the
 * composition that owns them. tempRouteBillId, by contrast, is a plain Long fixed at construction.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService

private class BookCarCreateNavigateToChild(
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
    private val latestOnNavigate: androidx.compose.runtime.State<(String, Map<String, Any>) -> Unit>
) : Function2<String, Map<String, Any>, Unit> {
    override fun invoke(route: String, args: Map<String, Any>) {
        // Arguments are passed by position. Seven MutableIntState and five MutableState<Boolean>
        // values sit in this list, so swapping two of the same type still compiles and silently
        // mixes up the states; route and args must stay last.
        navigateToChild(billService, navigatingToChild, routeBillId, tempRouteBillId, isModifyBill, topMenuScrollState, currentTabIndex, topMenus, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, basicScrollIndex, basicScrollOffset, basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex, saleScrollOffset, latestOnNavigate, route, args)
    }
}
