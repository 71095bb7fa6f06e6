/*
 * Packages the filter action as a no-argument callback object that hands its captured state to
 * onFilterClick on every invocation. Besides the query, list and loading state shared with the
 * sibling handlers, it also carries the book id, a map of callback records and the navigation
 * callback.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

/**
 * cacheBookId is a plain Long fixed at construction, so a different book needs a new instance.
 */
internal class OnFilterClick(
    private val scope: CoroutineScope,
    private val cacheBookId: Long,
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
    private val callbackRecords: Map<String, Pair<String, String>>,
    private val latestOnNavigate: State<(String, Map<String, Any>?) -> Unit>,
) : () -> Unit {
    /**
     * latestOnNavigate is passed as the State holder itself, so whatever reads it gets the
     * navigation lambda current at that moment rather than the one present when this object was
     * built.
     */
    override fun invoke() {
        onFilterClick(
            scope,
            cacheBookId,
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
            callbackRecords,
            latestOnNavigate,
        )
    }
}
