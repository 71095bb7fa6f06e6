/*
 * Adapts openBillDetail to a one-argument item callback, binding the item, scope, return key,
 * backup filter, list position and page state when it is constructed. Calling it forwards these
 * captured values in order to openBillDetail, with the bound item last. Unlike the search and pick
 * actions, it passes no loading flags and no refreshToken.
 */
package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData

import kotlinx.coroutines.CoroutineScope

/** 账单详情跳转回调，使用构造时传入的条目（忽略回调参数）转交给 openBillDetail。 */
internal class OpenBillDetailAction(
    private val item: DailyItemData,
    private val scope: CoroutineScope,
    private val returnStateKey: String,
    private val backupParams: DailyFilterParams,
    private val listState: LazyListState,
    private val currentBookId: MutableState<Long>,
    private val queryParams: MutableState<DailyFilterParams>,
    private val searchText: MutableState<String>,
    private val selectedList: MutableState<List<DetailsDailySelectedTag>>,
    private val statisticsData: MutableState<DailyStatisticsData>,
    private val billList: MutableState<List<DailyItemData>>,
    private val lastPage: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val noMoreInDate: MutableState<Boolean>,
    private val childNavigationPending: MutableState<Boolean>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : (DailyItemData) -> Unit {
    /**
     * The argument it is ignored, so the item fixed at construction is always the one opened, even
     * if the caller passes a different DailyItemData.
     */
    override fun invoke(it: DailyItemData) = openBillDetail(
        scope,
        returnStateKey,
        backupParams,
        listState,
        currentBookId,
        queryParams,
        searchText,
        selectedList,
        statisticsData,
        billList,
        lastPage,
        pageNum,
        noMoreInDate,
        childNavigationPending,
        latestOnNavigate,
        item
    )
}
