/*
 * Adapts the remove-tag handler to the (Int) -> Unit shape, so a tag row only has to report the
 * position it was tapped at, while this class supplies the scope and the shared query, selection,
 * paging and summary state. Each call passes those references plus the index to
 * onRemoveSelectedClick.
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

class RemoveSelectedClickAction(
    private val scope: CoroutineScope,
    private val selectedList: MutableState<List<ComplexSelectedTagItem>>,
    private val param: MutableState<ComplexQueryParams>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<ComplexCondition>,
    private val summaryData: MutableState<StatComplexSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Here selectedList comes before param, unlike in the clear and select-all actions, and
        // index goes last. The order must match onRemoveSelectedClick's signature, and the four
        // MutableState<Boolean> flags would still compile if swapped.
        onRemoveSelectedClick(
            scope,
            selectedList,
            param,
            smoothList,
            loading,
            loadingMore,
            refreshing,
            pageNum,
            condition,
            summaryData,
            billList,
            lastPage,
            index
        )
    }
}
