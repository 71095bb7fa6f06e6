/*
 * Turns the select-all handler into a () -> Unit object holding the scope plus the query, bill
 * list, selection, paging and summary state it acts on. Calling it passes the captured references
 * unchanged to onSelectAllClick, so the handler gets the billList holder itself rather than a
 * snapshot of its list.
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

class SelectAllClickAction(
    private val scope: CoroutineScope,
    private val param: MutableState<ComplexQueryParams>,
    private val billList: MutableState<List<Bill>>,
    private val selectedList: MutableState<List<ComplexSelectedTagItem>>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<ComplexCondition>,
    private val summaryData: MutableState<StatComplexSummaryData>,
    private val lastPage: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // billList is passed second, right after param, and lastPage last. The Boolean state flags
        // all share one type, so the compiler will not catch a wrong order.
        onSelectAllClick(
            scope,
            param,
            billList,
            selectedList,
            smoothList,
            loading,
            loadingMore,
            refreshing,
            pageNum,
            condition,
            summaryData,
            lastPage
        )
    }
}
