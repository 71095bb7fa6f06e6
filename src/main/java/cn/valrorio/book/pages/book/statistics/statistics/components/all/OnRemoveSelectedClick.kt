/*
 * Packages the action of removing one selected tag as an (Int) -> Unit callback. The caller
 * supplies only the index. Each call forwards that index, together with the tag list and the
 * query, list and loading state captured at construction, to onRemoveSelectedClick.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

/**
 * selectedList is a plain List, not a State, so an instance keeps the list reference it was
 * created with; build a new one when the selection changes.
 */
internal class OnRemoveSelectedClick(
    private val selectedList: List<AllSelectedTagItem>,
    private val scope: CoroutineScope,
    private val param: MutableState<AllQueryParams>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<AllCondition>,
    private val summaryData: MutableState<StatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>,
) : (Int) -> Unit {
    /**
     * index is forwarded unchanged and placed last, with no bounds check at this level.
     */
    override fun invoke(index: Int) {
        onRemoveSelectedClick(
            selectedList,
            scope,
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
            index,
        )
    }
}
