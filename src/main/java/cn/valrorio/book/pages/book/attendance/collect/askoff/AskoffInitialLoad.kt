/*
 * Reloads the ask-off list as a suspend block over a CoroutineScope, so it can run where a
 * launch-style body is expected. It calls loadData with isReload set to true, sharing the same
 * state holders that AskoffLoadMoreCheck passes for page fetches.
 */
package cn.valrorio.book.pages.book.attendance.collect.askoff

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/** Resets the load-more status and reloads the list from the first page. */
private class AskoffInitialLoad(
    private val loadMoreStatus: MutableIntState,
    private val logger: Logger,
    private val isLoading: MutableState<Boolean>,
    private val noMore: MutableState<Boolean>,
    private val errIndex: MutableIntState,
    private val isRefreshing: MutableState<Boolean>,
    private val list: MutableState<List<CollectAskoffRecord>>,
    private val targetId: MutableState<Long>,
    private val initialized: MutableState<Boolean>,
) : suspend (CoroutineScope.() -> Unit) {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Set to 0 before loadData runs, so the reload does not start from a status left by an
        // earlier page fetch.
        loadMoreStatus.intValue = 0
        loadData(
            logger,
            isLoading, noMore, errIndex, isRefreshing,
            loadMoreStatus, list, targetId, initialized,
            isReload = true,
        )
    }
}
