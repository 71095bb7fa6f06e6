/*
 * When the battery report list leaves composition, dispose saves a snapshot of its paging, filter
 * and scroll values to BatteryReturnCache under bookId, then removes three EventUtil
 * subscriptions. The snapshot is built from the shared MutableState holders, the list's first
 * visible item and its offset, and the scroll position of the selected row.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil

// Caches the list state for restoring on return and drops the event subscriptions.
internal class BatteryDisposeEffect(
    private val bookId: Long,
    private val listState: LazyListState,
    private val selectedScrollState: ScrollState,
    private val reloadSubscriptionId: String,
    private val personEvent: String,
    private val personSubscriptionId: String,
    private val routeTransitionSubscription: String,
    private val dataList: MutableState<List<BatteryReportItem>>,
    private val isLastPage: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val person: MutableState<BatteryPerson>,
    private val pageIndex: MutableIntState,
    private val errIndex: MutableIntState
) : DisposableEffectResult {

    override fun dispose() {
        // Every value is read at the moment of disposal, so the cache holds the page, filter and
        // scroll position the screen last had.
        BatteryReturnCache.save(
            bookId,
            BatteryReturnState(
                dataList = dataList.value,
                isLastPage = isLastPage.value,
                search = search.value,
                person = person.value,
                pageIndex = pageIndex.intValue,
                errIndex = errIndex.intValue,
                listIndex = listState.firstVisibleItemIndex,
                listOffset = listState.firstVisibleItemScrollOffset,
                selectedScroll = selectedScrollState.value
            )
        )
        // The reload and route-transition events have fixed names, but the person event name is
        // passed in; each off pairs an event with the id its subscription was kept under.
        EventUtil.off("records.reload", reloadSubscriptionId)
        EventUtil.off(personEvent, personSubscriptionId)
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
    }
}
