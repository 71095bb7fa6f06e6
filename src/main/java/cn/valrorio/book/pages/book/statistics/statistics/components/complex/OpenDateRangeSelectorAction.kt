/*
 * Packs everything the date-range selector needs into one no-argument callable: the book id, the
 * coroutine scope, the query and selection state, the paging source and its flags, a record map
 * for navigation callbacks and the navigate function. Invoking it passes all fifteen values to
 * openDateRangeSelector in constructor order.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import kotlinx.coroutines.CoroutineScope

/**
 * cacheBookId is a Long fixed when the object is built, so a different book needs a new instance.
 * callbackRecords and the State objects are shared references, and latestOnNavigate is held as a
 * State rather than as its current lambda, so this class does not pin which lambda is used.
 */
class OpenDateRangeSelectorAction(
    private val cacheBookId: Long,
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
    private val lastPage: MutableState<Boolean>,
    private val callbackRecords: MutableMap<String, Pair<String, String>>,
    private val latestOnNavigate: State<(String, Map<String, Any>?) -> Unit>
) : () -> Unit {
    override fun invoke() {
        openDateRangeSelector(
            cacheBookId,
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
            lastPage,
            callbackRecords,
            latestOnNavigate
        )
    }
}
