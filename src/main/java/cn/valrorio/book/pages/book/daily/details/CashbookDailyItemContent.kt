/*
 * Renders one row of the daily bills lazy list as a DailyItem, called with the row index inside
 * LazyItemScope. Each row gets a full-width white background and a click handler built by
 * DailyItemClickHandler. That handler receives the page's shared state holders, the return state
 * key, the backup filters and the navigation callback. The handler is remembered per row, so
 * recomposition reuses it until one of its keys changes.
 */
package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource

import cn.valrorio.book.R
import cn.valrorio.book.pages.home.components.DailyItem
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.models.DailyPersonFilterRef

import kotlinx.coroutines.CoroutineScope

private class CashbookDailyItemContent(
    private val items: List<DailyItemData>,
    private val returnStateKey: String,
    private val backupParams: DailyFilterParams,
    private val listState: LazyListState,
    private val latestOnNavigate: State<((String?, Int?) -> Unit)?>,
    private val scope: CoroutineScope,
    private val currentBookId: MutableState<String>,
    private val queryParams: MutableState<DailyFilterParams>,
    private val searchText: MutableState<String>,
    private val selectedList: MutableState<List<DailyPersonFilterRef>>,
    private val statisticsData: MutableState<DailyStatisticsData?>,
    private val billList: MutableState<List<DailyItemData>>,
    private val lastPage: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val noMoreInDate: MutableState<Boolean>,
    private val childNavigationPending: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must fall inside items, or the list lookup throws IndexOutOfBoundsException.
        val it = items[index]
        DailyItem(
            data = it,
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
            onClick = remember(
                returnStateKey,
                backupParams,
                listState,
                latestOnNavigate,
                scope,
                it,
            ) {
                // The remember keys are only returnStateKey, backupParams, listState,
                // latestOnNavigate, scope and the row item. The MutableState holders are passed in
                // but are not keys, so changes to their values do not rebuild the handler.
                // latestOnNavigate is keyed as the State object and not the callback inside it, so
                // swapping the callback does not rebuild the handler either.
                DailyItemClickHandler(
                    it = it,
                    scope = scope,
                    returnStateKey = returnStateKey,
                    backupParams = backupParams,
                    listState = listState,
                    currentBookId = currentBookId,
                    queryParams = queryParams,
                    searchText = searchText,
                    selectedList = selectedList,
                    statisticsData = statisticsData,
                    billList = billList,
                    lastPage = lastPage,
                    pageNum = pageNum,
                    noMoreInDate = noMoreInDate,
                    childNavigationPending = childNavigationPending,
                    latestOnNavigate = latestOnNavigate,
                )
            },
        )
    }
}
