/*
 * Turns a row's click into a call to cashbookDailyBillsPageOnBillClick. The handler is created
 * with one bill and the page's scope, navigation, filter, list and paging state. When DailyItem
 * invokes it, the handler forwards all of them together with that bill. Equality is by instance,
 * so a new handler exists only when its owner builds one.
 */
package cn.valrorio.book.pages.book.daily.bills

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope

class DailyItemClickHandler(
    private val item: DailyItemData,
    private val scope: CoroutineScope,
    private val navigationTransitionRequestId: MutableLongState,
    private val navigationPressedKey: MutableState<String>,
    private val pageType: MutableState<String>,
    private val entryBookId: Long,
    private val entryPageType: String,
    private val backupParams: DailyFilterParams,
    private val listState: LazyListState,
    private val title: MutableState<String>,
    private val billList: MutableState<List<DailyItemData>>,
    private val statisticsData: MutableState<DailyStatisticsData>,
    private val lastPage: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val childNavigationPending: MutableState<Boolean>,
    private val latestOnNavigate: State<(page: String, param: Map<String, Any>) -> Unit>,
) : (DailyItemData) -> Unit {
    // The clicked item passed in is ignored; the item captured for this row is used instead.
    override fun invoke(p1: DailyItemData) {
        // Arguments go in the called function's parameter order with the captured bill last. The
        // state holders themselves are passed, so whatever the called function writes to them
        // updates the shared page state.
        cashbookDailyBillsPageOnBillClick(
            scope,
            navigationTransitionRequestId,
            navigationPressedKey,
            pageType,
            entryBookId,
            entryPageType,
            backupParams,
            listState,
            title,
            billList,
            statisticsData,
            lastPage,
            pageNum,
            childNavigationPending,
            latestOnNavigate,
            item,
        )
    }
}
