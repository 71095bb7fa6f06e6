/*
 * Decides, for each pair of last visible index and total item count, whether to fetch the next
 * page of ask-off records. The fetch goes through loadData with isReload false. It uses the same
 * state holders as the initial load. It is skipped while a load is running, once noMore is set, or
 * while the list is still empty.
 */
package cn.valrorio.book.pages.book.attendance.collect.askoff

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

/** Triggers the next-page fetch when the visible items get close to the end. */
private class AskoffLoadMoreCheck(
    private val list: MutableState<List<CollectAskoffRecord>>,
    private val isLoading: MutableState<Boolean>,
    private val noMore: MutableState<Boolean>,
    private val logger: Logger,
    private val errIndex: MutableIntState,
    private val isRefreshing: MutableState<Boolean>,
    private val loadMoreStatus: MutableIntState,
    private val targetId: MutableState<Long>,
    private val initialized: MutableState<Boolean>,
) : suspend ((Pair<Int, Int>) -> Unit) {
    override suspend operator fun invoke(pair: Pair<Int, Int>) {
        val (lastVisible, totalCount) = pair
        // With 20 items, the fetch starts when the last visible index is 18 or 19, but not when it
        // is 17.
        if (
            list.value.isNotEmpty() &&
            totalCount > 0 &&
            lastVisible >= totalCount - 2 &&
            !isLoading.value &&
            !noMore.value
        ) {
            loadData(
                logger,
                isLoading, noMore, errIndex, isRefreshing,
                loadMoreStatus, list, targetId, initialized,
                isReload = false,
            )
        }
    }
}
