/*
 * Wraps the assess page's brand-pick handling in an object that can be passed wherever a
 * no-argument lambda is expected. The constructor captures the page's state holders, coroutine
 * scope, list source and navigation inputs. Each call forwards all of them, unchanged, to
 * assessPageOnBrandPick. The fields hold the same MutableState instances the page owns, so any
 * state the handler writes lands in the page's own state.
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

// Callable reference to the assess page's brand-pick handler, bound to the page state.
internal class AssessBrandPickAction(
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
     * Implementing the () -> Unit function type makes the instance itself the callback, so calling
     * action() runs this.
     */
    override fun invoke() {
        // Arguments are positional, and seven of them are MutableState<Boolean>. Reordering them
        // here or in the handler's signature still compiles but wires the wrong flags.
        // latestOnNavigate goes over as its State holder, so no value is read at this point.
        assessPageOnBrandPick(param, searchText, scope, smoothList, loading, loadingMore, pendingLoadMode, refreshing, billList, currentBookId, memberRole, canManagePermission, createAssess, pageNum, getcarPersonOptions, condition, noMore, statLoading, statistics, callbackRecords, latestOnNavigate)
    }
}
