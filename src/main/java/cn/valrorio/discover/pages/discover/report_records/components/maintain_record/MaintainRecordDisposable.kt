/*
 * Serves as the cleanup result of a Compose DisposableEffect: on dispose it snapshots the loaded
 * items, paging flags, search text, selected person, page index and both scroll positions into
 * MaintainRecordReturnCache under the book id. It then passes each of three subscription ids to
 * EventUtil.off.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil

private class MaintainRecordDisposable(
    private val bookId: Long,
    private val listState: LazyListState,
    private val selectedScrollState: ScrollState,
    private val personEvent: String,
    private val personSubscriptionId: String,
    private val reloadSubscriptionId: String,
    private val routeTransitionSubscription: String,
    private val dataList: MutableState<List<MaintainRecordItem>>,
    private val isLastPage: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val person: MutableState<MaintainRecordPerson>,
    private val pageIndex: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        // The scroll fields are read at dispose time, so they record where the list stood when it
        // left composition. The cache drops this save while its discard flag is set by clear().
        MaintainRecordReturnCache.save(
            bookId,
            MaintainRecordReturnState(
                dataList.value,
                isLastPage.value,
                search.value,
                person.value,
                pageIndex.intValue,
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset,
                selectedScrollState.value,
            ),
        )
        // The person event name comes from the constructor, while the other two event names are
        // fixed strings.
        EventUtil.off(personEvent, personSubscriptionId)
        EventUtil.off("records.reload", reloadSubscriptionId)
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
    }
}
