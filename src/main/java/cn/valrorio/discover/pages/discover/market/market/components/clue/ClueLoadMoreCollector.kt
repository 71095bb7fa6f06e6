/*
 * Collects a stream of item indexes from the clue list and asks marketClueLoadData for the next
 * page once the index reaches the last loaded item. The collector only reads isLoadingState and
 * pageInfoState to decide. It never changes them itself, so keeping repeated emissions from
 * starting duplicate loads depends on what the loading call writes to those states.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ClueLoadMoreCollector(
    private val dataListState: MutableState<List<ClueItemUi>>,
    private val isLoadingState: MutableState<Boolean>,
    private val pageInfoState: MutableState<CluePageInfoUi>,
    private val scope: CoroutineScope,
    private val paramsState: MutableState<ClueParamsUi>,
    private val requestTokenState: MutableState<Long>,
    private val userIdState: MutableState<Long>,
    private val listState: LazyListState,
    private val chipScrollState: ScrollState,
    private val isMyClue: Boolean,
    private val currentEventPrefix: String,
    private val selectedListState: MutableState<List<ClueSelectedFilterUi>>,
    private val isRefreshingState: MutableState<Boolean>
) : FlowCollector<Int> {
    /**
     * value is compared as an item index: with 20 items, 19 or more triggers a load and 18 does
     * not, and an empty list never triggers one.
     */
    override suspend fun emit(value: Int) {
            // 当前项已接近或等于底部时触发下一页（只要还有更多页且未在loading）
            val itemCount = dataListState.value.size
            val shouldLoadMore =
                (itemCount > 0) &&
                (value >= itemCount - 1) &&
                !isLoadingState.value &&
                !pageInfoState.value.isLastPage

            // Calls the same loader as ClueReloadAction but with isPullRefresh set to false, which
            // marks this as a next-page load rather than a refresh.
            if (shouldLoadMore) {
                // 加载下一页线索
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
                    isPullRefresh = false
                )
            }
    }
}
