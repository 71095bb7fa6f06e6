/*
 * Wraps the clear-selection handler as an object implementing () -> Unit, so one instance holding
 * the screen's shared Compose state can be passed wherever a no-argument click callback is
 * expected. Each call passes the same captured references to onClearSelectedClick, so anything
 * that function writes into these states is seen by every reader of them.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import kotlinx.coroutines.CoroutineScope

class ClearSelectedClickAction(
    private val scope: CoroutineScope,
    private val param: MutableState<ComplexQueryParams>,
    private val selectedList: MutableState<List<ComplexSelectedTagItem>>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<ComplexCondition>,
    private val summaryData: MutableState<StatComplexSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Arguments go by position, and loading, loadingMore, refreshing and lastPage all have the
        // type MutableState<Boolean>, so putting them in the wrong order still compiles but gives
        // the handler the wrong flag.
        onClearSelectedClick(
            scope,
            param,
            selectedList,
            smoothList,
            loading,
            loadingMore,
            refreshing,
            pageNum,
            condition,
            summaryData,
            billList,
            lastPage
        )
    }
}
