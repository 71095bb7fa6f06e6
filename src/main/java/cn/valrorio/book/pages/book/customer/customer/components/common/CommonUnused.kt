/*
 * Builds pieces of the public-customer list screen: a composable that shows the paged customer
 * list, a scroll watcher that decides when to load the next page, and a tap handler for one
 * customer row. commonRefresherContent hands pageState.smoothList to SmoothPagedList and draws
 * each row with commonItemRow. launchScrollLoad reads the LazyListState layout through a
 * snapshotFlow. When the last row is reached it bumps pullUpVersion and leaves the load itself to
 * whoever observes that counter. launchItemClick either stores the tapped customer, publishes it
 * as the selection result and sets backNavigate, or, in selection mode, only records
 * selectedCustomerId. All three share CustomerListUiState, whose lastScrollTriggerMarker and
 * pullUpArmed fields the scroll watcher reads and rewrites on each emission.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.Item
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.Refresher
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableIntState
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.common.utils.EventUtil
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

// Pieces of another version of the public-customer list, moved out of Common.kt unchanged: nothing calls them, and they
// call SmoothPagedList(listState=...), commonItemRow, CloudStorage, CustomerRowKey, CustomerSelectionResultStore and
// CustomerBookModalData in a form no file holds.

// ==================== 6. CommonComposable ====================
@Composable
private fun BoxScope.commonRefresherContent(
    pageState: CommonPageState,
    logger: Logger,
    listState: LazyListState,
    flingBehavior: FlingBehavior,
    listUiState: CustomerListUiState,
    pageKey: String,
    onItemClick: (CustomerListItem) -> Unit,
    scope: CoroutineScope,
    isSelectMode: Boolean,
    highlightedId: MutableState<Long?>,
    activeShakeId: State<Long?>,
    onPageLoaded: (Int, List<CustomerListItem>) -> Unit,
    onLoadStateChanged: (Int, Boolean) -> Unit
) {
    // The paged data comes from pageState.smoothList, not from listUiState; listUiState, the
    // highlight and the shake states only reach the row renderer.
    val smoothList = pageState.smoothList
    // Every row reports the same content type, and a 60 dp spacer with the fixed key
    // "bottom-space" is added as extra content. The two footer strings are the loading text and
    // the no-more-data text.
    SmoothPagedList<CustomerListItem>(
        dataSource = smoothList,
        onPageLoaded = onPageLoaded,
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
        listState = listState,
        flingBehavior = flingBehavior,
        minHeight = 300.dp,
        estimatedItemHeight = 90.dp,
        showSkeleton = true,
        lockHeightAfterFirstSample = true,
        skeletonType = SmoothPagedListSkeletonType.INVESTMENT,
        footerTexts = listOf("正在拼命拉取...", "-- 没有更多了 --"),
        onLoadStateChanged = onLoadStateChanged,
        extraContent = {
            item(key = "bottom-space") { Spacer(Modifier.height(60.dp)) }
        },
        contentType = { "customer_common_item" }
    ) { index, item ->
        commonItemRow(
            index, item, pageKey, listUiState, onItemClick, scope, isSelectMode,
            logger, highlightedId, activeShakeId
        )
    }
}

/**
 * Customer Book - Shared Components
 * 客户模块 - 公共组件
 */

private fun launchScrollLoad(
    scope: CoroutineScope,
    lazyState: LazyListState,
    uiState: MutableState<CustomerListUiState>,
    canPullUpLoad: Boolean,
    pullUpVersion: MutableState<Long>,
    hasSearched: State<Boolean>
) {
    // The collector runs until scope is cancelled, so it must be launched once per list and not on
    // every recomposition. snapshotFlow re-runs the block whenever the layout info or scroll
    // position it reads changes, and distinctUntilChanged drops emissions whose triple is
    // unchanged.
    scope.launch {
        snapshotFlow {
            // With no visible items lastVisible falls back to 0, and total is 0 too, so the total
            // > 0 check below blocks a load on an empty list.
            val lastVisible = lazyState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = lazyState.layoutInfo.totalItemsCount
            // moved is true once the list has left its very top: the first visible index is 1 or
            // more, or the first item is partly scrolled off.
            val moved = lazyState.firstVisibleItemIndex >= 1 || lazyState.firstVisibleItemScrollOffset > 0
            Triple(lastVisible, total, moved)
        }.distinctUntilChanged()
            .collect { (lastVisible, total, moved) ->
                val state = uiState.value
                // The marker pairs the last visible index with the item count, so a load fires at
                // most once per position. For example, at (14, 15) it fires once; when the next
                // page grows the total to 30 the marker changes and the check can pass again.
                val marker = lastVisible to total
                // Identical markers are ignored even when every other check passes, so repeated
                // frames at the bottom do not request the same page twice.
                val changed = marker != state.lastScrollTriggerMarker
                // Every check must hold: pull-up loading allowed; the user has scrolled at least
                // once (or did so earlier); a new marker; a search has been run; nextPage below
                // 2,000,000; a non-empty list; no load in flight; and the last item visible. With
                // total 15 the last check needs lastVisible 14 or more.
                val shouldLoad =
                    canPullUpLoad &&
                        (moved || state.pullUpArmed) &&
                        changed &&
                        hasSearched.value &&
                        state.nextPage < 2_000_000 &&
                        total > 0 &&
                        !state.loadingMore &&
                        !state.loadingNewData &&
                        lastVisible >= total - 1

                // The state is written back on every emission. pullUpArmed latches to true once
                // moved has been seen and is never cleared here, and the marker only advances when
                // a load is actually triggered.
                uiState.value = state.copy(
                    pullUpArmed = moved || state.pullUpArmed,
                    lastScrollTriggerMarker = if (shouldLoad) marker else state.lastScrollTriggerMarker
                )
                // A load is signalled by incrementing the counter; observers react to the change,
                // not to the value itself.
                if (shouldLoad) {
                    pullUpVersion.value = pullUpVersion.value + 1
                }
            }
    }
}

/**
 * Handles a tap on one customer row inside scope. There are two paths, chosen by
 * canSelectCustomer: return the customer to the caller and navigate back, or mark it selected in
 * place.
 */
internal fun launchItemClick(
    scope: CoroutineScope,
    item: CustomerListItem,
    canSelectCustomer: Boolean,
    state: CustomerListUiState,
    logger: Logger,
    backNavigate: MutableState<Boolean>,
    customerData: State<CustomerBookModalData>
) {
    scope.launch {
        // Outside selection mode the tapped customer is saved as the recent pick and handed back to the caller.
        if (!canSelectCustomer) {
            // A missing user gives empty strings for name and position id rather than nulls.
            val userName = customerData.value.user?.userName.orEmpty()
            val userPosId = customerData.value.user?.userPosId.orEmpty()
            val dic = item.customer
            // The raw customer record and the current user's name and position id are written to
            // CloudStorage under the recent-tab keys before the result is published.
            CloudStorage.setItem(CustomerBookTabStorageKeys.RECENT_TAB_INFO, dic)
            CloudStorage.setItem(CustomerBookTabStorageKeys.RECENT_TAB_USER_NAME, userName)
            CloudStorage.setItem(CustomerBookTabStorageKeys.RECENT_TAB_POS_ID, userPosId)
            // Waits 350 ms after the storage writes before publishing the result and requesting
            // navigation.
            delay(350)
            // The result is a single "user" map whose values are read from the row's customer
            // record by CustomerRowKey. Keys absent from the record come through as null, while
            // userPosId and userName come from the current user, not the row.
            CustomerSelectionResultStore.setResult(
                mapOf(
                    "user" to mapOf(
                        "userId" to dic[CustomerRowKey.USER_ID],
                        "userPosId" to userPosId,
                        "userName" to userName,
                        "typeName" to dic[CustomerRowKey.TYPE_NAME],
                        "userPhone" to dic[CustomerRowKey.USER_PHONE],
                        "customerId" to dic[CustomerRowKey.CUSTOMER_ID],
                        "carrierName" to dic[CustomerRowKey.CARRIER_NAME],
                        "carrier" to dic[CustomerRowKey.CARRIER],
                        "wnumber" to dic[CustomerRowKey.W_NUMBER],
                        "balance" to dic[CustomerRowKey.BALANCE],
                        "companyName" to dic[CustomerRowKey.COMPANY_NAME],
                        "warehouseId" to dic[CustomerRowKey.WAREHOUSE_ID],
                        "nation" to dic[CustomerRowKey.NATION],
                        "credit" to dic[CustomerRowKey.CREDIT],
                        "remark" to dic[CustomerRowKey.REMARK]
                    )
                )
            )
            // Setting backNavigate is the last step, after the result is already in
            // CustomerSelectionResultStore.
            backNavigate.value = true
            return@launch
        }
        // In selection mode a tap does nothing unless the modal data has isSelect set.
        if (!customerData.value.isSelect) return@launch
        // The id must be stored as a String; any other type, or no id, ends the handler without a
        // change.
        val id = item.customer[CustomerRowKey.CUSTOMER_ID] as? String ?: return@launch
        // Only customers that are already keys of checkedQueryMap can become the selected one.
        if (!state.checkedQueryMap.containsKey(id)) return@launch
        // An id that does not parse as a Long, such as "abc", leaves selectedCustomerId as it was.
        state.selectedCustomerId = id.toLongOrNull() ?: return@launch
    }
}
