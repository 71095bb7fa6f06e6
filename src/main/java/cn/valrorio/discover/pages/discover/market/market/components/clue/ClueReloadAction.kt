/*
 * Packages the clue screen's loading state into a no-argument action that reloads the list through
 * marketClueLoadData. It passes the same set of states as ClueLoadMoreCollector, but runs without
 * checking scroll position or paging, each time it is invoked.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ClueReloadAction(
    private val scope: CoroutineScope,
    private val paramsState: MutableState<ClueParamsUi>,
    private val isLoadingState: MutableState<Boolean>,
    private val pageInfoState: MutableState<CluePageInfoUi>,
    private val requestTokenState: MutableState<Long>,
    private val userIdState: MutableState<Long>,
    private val listState: LazyListState,
    private val chipScrollState: ScrollState,
    private val isMyClue: Boolean,
    private val dataListState: MutableState<List<ClueItemUi>>,
    private val currentEventPrefix: String,
    private val selectedListState: MutableState<List<ClueSelectedFilterUi>>,
    private val isRefreshingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
                // isPullRefresh is true here, which separates a refresh from the next-page load
                // the collector requests with false; the scope, request token and loading flags
                // are shared with that path, so both act on the same list state.
                marketClueLoadData(
                    scope = scope,
                    paramsState = paramsState,
                    isLoadingState = isLoadingState,
                    pageInfoState = pageInfoState,
                    requestTokenState = requestTokenState,
                    userIdState = userIdState,
                    listState = listState,
                    chipScrollState = chipScrollState,
                    isMyClue = isMyClue,
                    dataListState = dataListState,
                    currentEventPrefix = currentEventPrefix,
                    selectedListState = selectedListState,
                    isRefreshingState = isRefreshingState,
                    isPullRefresh = true
                )
    }
}
