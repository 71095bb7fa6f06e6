/*
 * Renders the daily details screen as a pull-to-refresh list and provides a first-page reload
 * handler for events. The caller owns all loading, paging and search state as MutableState holders
 * and passes them down. loadFirstPage and each list slot read and write the same holders, so a
 * reload, the header and the rows stay in step. The list shows a header keyed by the current
 * search job, then either an empty placeholder or the indexed rows plus a load-more footer. A
 * scroll-to-top button floats over the list.
 */
package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.book.services.BookDailyBillService
import cn.valrorio.common.models.ApprovalInfo
import cn.valrorio.common.models.DailyPersonFilterRef
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Reloads the first page in the default mode, whatever value the event carries.
private fun firstPageReloader(
    coroutineScope: CoroutineScope,
    showError: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    hasLoadedData: MutableState<Boolean>,
    currentSearchJobId: MutableIntState,
    isFirstLoad: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    hasReachedLoadMoreThreshold: MutableState<Boolean>,
    currentPage: MutableIntState,
    dailyItems: MutableState<List<DailyItemData>>,
    hasNextPage: MutableState<Boolean>,
    isSameSearchCondition: MutableState<Boolean>,
    isSearchOperation: MutableState<Boolean>,
): (Any?) -> Unit = { _ ->
    loadFirstPage(coroutineScope, showError, errorMessage, hasLoadedData, currentSearchJobId, isFirstLoad, isRefreshing, hasReachedLoadMoreThreshold, currentPage, dailyItems, hasNextPage, isSameSearchCondition, isSearchOperation)
}

/**
 * Takes every state holder directly rather than a single state object. The header, rows and footer
 * each receive the subset they update, and the same currentSearchJobId drives both the header and
 * row keys.
 */
@Composable
private fun DailyDetailsContent(
    listState: LazyListState,
    filterController: LabelPickerController,
    coroutineScope: CoroutineScope,
    searchQuery: String,
    currentSort: String,
    detailFilter: DailyFilterParams,
    isVisible: State<Boolean>,
    startTime: String,
    endTime: String,
    currentSearchJobId: MutableIntState,
    showLoading: MutableState<Boolean>,
    showError: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    hasLoadedData: MutableState<Boolean>,
    isFirstLoad: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    hasReachedLoadMoreThreshold: MutableState<Boolean>,
    currentPage: MutableIntState,
    dailyItems: MutableState<List<DailyItemData>>,
    hasNextPage: MutableState<Boolean>,
    isSameSearchCondition: MutableState<Boolean>,
    isSearchOperation: MutableState<Boolean>,
    isStatisticsOnlyUpdate: MutableState<Boolean>,
    isFakeLoading: MutableState<Boolean>,
    showToTopButton: State<Boolean>,
) {
    // Pull-to-refresh reloads in LoadMode.REFRESH. The event reloader above omits the mode
    // argument and so uses loadFirstPage's default.
    Refresher(
        onRefresh = { loadFirstPage(coroutineScope, showError, errorMessage, hasLoadedData, currentSearchJobId, isFirstLoad, isRefreshing, hasReachedLoadMoreThreshold, currentPage, dailyItems, hasNextPage, isSameSearchCondition, isSearchOperation, LoadMode.REFRESH) },
    ) {
        // The Box lets the to-top image overlay the list at the bottom end instead of taking
        // layout space.
        Box(modifier = Modifier.fillMaxSize()) {
            // navigationBarsPadding keeps the last rows and the footer clear of the system
            // navigation bar.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.color_F0F0F0))
                    .navigationBarsPadding(),
                state = listState,
            ) {
                // The key embeds the job id, so a new search (for example job 3 → 4, key
                // "daily_details_header_4") makes Compose drop the old header's remembered state.
                item(key = "daily_details_header_${currentSearchJobId.intValue}") {
                    // The header receives almost every holder, including showLoading,
                    // isStatisticsOnlyUpdate and isFakeLoading, which only it and the rows use.
                    dailyDetailsHeader(
                        filterController = filterController,
                        coroutineScope = coroutineScope,
                        searchQuery = searchQuery,
                        currentSort = currentSort,
                        detailFilter = detailFilter,
                        listState = listState,
                        isVisible = isVisible,
                        startTime = startTime,
                        endTime = endTime,
                        showLoading = showLoading,
                        showError = showError,
                        errorMessage = errorMessage,
                        hasLoadedData = hasLoadedData,
                        currentSearchJobId = currentSearchJobId,
                        isFirstLoad = isFirstLoad,
                        isRefreshing = isRefreshing,
                        hasReachedLoadMoreThreshold = hasReachedLoadMoreThreshold,
                        currentPage = currentPage,
                        dailyItems = dailyItems,
                        hasNextPage = hasNextPage,
                        isSameSearchCondition = isSameSearchCondition,
                        isSearchOperation = isSearchOperation,
                        isStatisticsOnlyUpdate = isStatisticsOnlyUpdate,
                        isFakeLoading = isFakeLoading,
                    )
                }
                // The choice depends only on whether the list is empty. While a first load is
                // running with no items, the empty slot is what shows.
                if (dailyItems.value.isEmpty()) {
                    item(key = "daily_details_empty") {
                        // isFirstLoad is passed so the placeholder can tell a pending first load
                        // from a finished load that returned nothing.
                        dailyDetailsEmpty(isFirstLoad = isFirstLoad)
                    }
                } else {
                    // Reading dailyItems once means the item count and the rows come from the same
                    // list within this pass.
                    val currentDailyItems = dailyItems.value
                    // Keys combine job id and position, for example "3_0", "3_1". Within one
                    // search, a row is tracked by position, not by content, so appending pages
                    // keeps earlier keys stable.
                    itemsIndexed(
                        currentDailyItems,
                        // Keys change with the search job so a new search rebuilds the rows.
                        key = { itemIndex, _ -> "${currentSearchJobId.intValue}_$itemIndex" },
                    ) { _, item ->
                        dailyDetailsListItem(
                            item = item,
                            currentSort = currentSort,
                            detailFilter = detailFilter,
                            listState = listState,
                            isVisible = isVisible,
                            coroutineScope = coroutineScope,
                            isSearchOperation = isSearchOperation,
                            showError = showError,
                            errorMessage = errorMessage,
                            hasLoadedData = hasLoadedData,
                            showLoading = showLoading,
                            dailyItems = dailyItems,
                            hasNextPage = hasNextPage,
                            currentPage = currentPage,
                            isSameSearchCondition = isSameSearchCondition,
                            isStatisticsOnlyUpdate = isStatisticsOnlyUpdate,
                        )
                    }
                    // The load-more footer exists only when there are rows, so an empty result
                    // never triggers paging from the footer.
                    item(key = "daily_details_load_more") {
                        dailyDetailsLoadMore(
                            coroutineScope = coroutineScope,
                            isRefreshing = isRefreshing,
                            hasNextPage = hasNextPage,
                            isFirstLoad = isFirstLoad,
                            hasReachedLoadMoreThreshold = hasReachedLoadMoreThreshold,
                            currentPage = currentPage,
                            dailyItems = dailyItems,
                            isSameSearchCondition = isSameSearchCondition,
                        )
                    }
                }
            }
            // Hidden whenever the list is empty, even if showToTopButton is true.
            if (showToTopButton.value && dailyItems.value.isNotEmpty()) {
                // animateScrollToItem suspends, so the click launches it in coroutineScope. The
                // 45dp corner radius on a 45dp image clips it to a circle.
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 16.dp, bottom = 90.dp)
                        .size(45.dp)
                        .clip(RoundedCornerShape(45.dp))
                        .clickable { coroutineScope.launch { listState.animateScrollToItem(0) } },
                )
            }
        }
    }
}
