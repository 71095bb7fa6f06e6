/*
 * Draws one row of a lazily built daily bills list. invoke takes the row index and reads that bill
 * from the captured items. It works out whether to show creation time and whether the row is
 * pressed, then hands the bill to DailyItem. The click callback is a DailyItemClickHandler kept by
 * remember, so the same handler instance is reused across recompositions until one of its keys
 * changes.
 */
package cn.valrorio.book.pages.book.daily.bills

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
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
import kotlinx.coroutines.CoroutineScope

/**
 * Holds a fixed snapshot of the bill list plus the page's shared state holders, so one instance
 * can serve as the item content for every index.
 */
class DailyBillsItemContent(
    private val items: List<DailyItemData>,
    private val entryBookId: Long,
    private val entryPageType: String,
    private val backupParams: DailyFilterParams,
    private val title: MutableState<String>,
    private val pageType: MutableState<String>,
    private val listState: LazyListState,
    private val latestOnNavigate: State<(page: String, param: Map<String, Any>) -> Unit>,
    private val scope: CoroutineScope,
    private val navigationPressedKey: MutableState<String>,
    private val navigationTransitionRequestId: MutableLongState,
    private val billList: MutableState<List<DailyItemData>>,
    private val statisticsData: MutableState<DailyStatisticsData>,
    private val lastPage: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val childNavigationPending: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        // An index outside the captured items throws, so the list's item count must come from this
        // same list.
        val item = items[p2]
        // Creation time is shown only when the current filter's dateType equals that one label;
        // any other value, including empty, hides it.
        val sortByCreateTime = cashbookDailyBillsPageCurrentParams().dateType == "创建日期"
        // The row draws as pressed only while the key read from navigationPressedKey matches this
        // bill's press key, so changing the shared key moves the highlight.
        val isPressed = cashbookDailyBillsPageLambda45(navigationPressedKey) == dailyBillsPressKey(item)
        val lineBackground = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
        // Only the listed values are remember keys; the other holders are passed as objects, so
        // the handler still reads their current values without being rebuilt.
        val onClick = remember(
            entryBookId,
            entryPageType,
            backupParams,
            title,
            pageType,
            listState,
            latestOnNavigate,
            scope,
            item,
        ) {
            DailyItemClickHandler(
                item,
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
            )
        }
        DailyItem(
            item,
            showBookName = false,
            showCreateTime = sortByCreateTime,
            pressed = isPressed,
            modifier = lineBackground,
            onClick = onClick,
        )
    }
}
