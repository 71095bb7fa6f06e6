/*
 * Wraps the assess page's filter handling in an object usable as a no-argument callback. The
 * constructor captures the page's state holders, scope, list source, callbackRecords map and
 * latest navigate callback. invoke hands all of them to assessPageOnFilterClick. Because the
 * fields reference the page's own MutableState instances, changes the handler makes are seen by
 * the page.
 */
package cn.valrorio.book.pages.book.assess.assess

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData

import kotlinx.coroutines.CoroutineScope

// Callable reference to the assess page's filter handler, bound to the page state.
internal class AssessFilterAction(
    private val param: MutableState<StockFilterParams>,
    private val searchText: MutableState<String>,
    private val scope: CoroutineScope,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val pendingLoadMode: MutableState<LoadMode>,
    private val refreshing: MutableState<Boolean>,
    private val billList: MutableState<List<Bill>>,
    private val currentBookId: MutableState<Long>,
    private val memberRole: MutableState<String>,
    private val canManagePermission: MutableState<Boolean>,
    private val createAssess: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val getcarPersonOptions: MutableState<List<PersonFilterRef>>,
    private val condition: MutableState<StockCondition>,
    private val noMore: MutableState<Boolean>,
    private val statLoading: MutableState<Boolean>,
    private val statistics: MutableState<StockStatisticsData>,
    private val callbackRecords: Map<String, Pair<String, String>>,
    private val latestOnNavigate: State<(String, Map<String, Any>) -> Unit>
) : () -> Unit {
    /**
     * Runs the filter handler with the captured state each time the instance is called.
     */
    override fun invoke() {
        // The argument order must match assessPageOnFilterClick exactly. Many parameters are
        // MutableState<Boolean>, so a swap compiles silently. latestOnNavigate is passed as the
        // State itself, which leaves reading its current callback to the handler.
        assessPageOnFilterClick(param, searchText, scope, smoothList, loading, loadingMore, pendingLoadMode, refreshing, billList, currentBookId, memberRole, canManagePermission, createAssess, pageNum, getcarPersonOptions, condition, noMore, statLoading, statistics, callbackRecords, latestOnNavigate)
    }
}
