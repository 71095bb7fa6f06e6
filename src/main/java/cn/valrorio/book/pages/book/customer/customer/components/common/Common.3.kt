package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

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
    scope.launch {
        snapshotFlow {
            // With no visible rows this reports 0, so an empty list only passes if total is also
            // positive, which the total > 0 check rules out.
            val lastVisible = lazyState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = lazyState.layoutInfo.totalItemsCount
            // Any movement away from the very top counts as a user scroll, which keeps an initial
            // short list that already shows its last row from loading on its own.
            val moved = lazyState.firstVisibleItemIndex >= 1 || lazyState.firstVisibleItemScrollOffset > 0
            Triple(lastVisible, total, moved)
        }.distinctUntilChanged()
            .collect { (lastVisible, total, moved) ->
                val state = uiState.value
                val marker = lastVisible to total
                // The (lastVisible, total) pair of the last fired load is remembered so the same
                // layout position cannot trigger a second load; a new load needs either a
                // different last row or a grown list.
                val changed = marker != state.lastScrollTriggerMarker
                // A page load fires only after a real scroll (or an earlier one that armed it), a
                // completed search, no request in flight, and the last row being visible; the
                // nextPage bound stops further requests once paging is exhausted.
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

                // Once armed, pullUpArmed stays true, and the marker is only replaced when a load
                // actually fires.
                uiState.value = state.copy(
                    pullUpArmed = moved || state.pullUpArmed,
                    lastScrollTriggerMarker = if (shouldLoad) marker else state.lastScrollTriggerMarker
                )
                if (shouldLoad) {
                    // Bumping the version is the load signal; observers react to the change, not
                    // to the value.
                    pullUpVersion.value = pullUpVersion.value + 1
                }
            }
    }
}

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
            // Missing user data becomes empty strings so the stored recent info and the result map
            // never carry null names or position ids.
            val userName = customerData.value.user?.userName.orEmpty()
            val userPosId = customerData.value.user?.userPosId.orEmpty()
            val dic = item.customer
            CloudStorage.setItem(CustomerBookTabStorageKeys.RECENT_TAB_INFO, dic)
            CloudStorage.setItem(CustomerBookTabStorageKeys.RECENT_TAB_USER_NAME, userName)
            CloudStorage.setItem(CustomerBookTabStorageKeys.RECENT_TAB_POS_ID, userPosId)
            // The recent-pick values are written first and the result is published after a short
            // pause, before the caller is told to navigate back.
            delay(350)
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
            backNavigate.value = true
            return@launch
        }
        // In selection mode a tap only selects when the modal allows selection, the row has a
        // string customer id, and that id is present in checkedQueryMap; otherwise nothing
        // changes.
        if (!customerData.value.isSelect) return@launch
        val id = item.customer[CustomerRowKey.CUSTOMER_ID] as? String ?: return@launch
        if (!state.checkedQueryMap.containsKey(id)) return@launch
        // A customer id that is not numeric leaves the previous selection untouched.
        state.selectedCustomerId = id.toLongOrNull() ?: return@launch
    }
}

@Composable
private fun CommonLoadMoreItem(
    loadingMore: Boolean,
    isLastPage: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (loadingMore) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = colorResource(id = R.color.color_C4C4C4),
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(5.dp))
        }

        // The spinner state takes priority over the end-of-list text, so a running load never
        // shows "no more".
        Text(
            text = if (loadingMore) "正在拼命拉取..." else if (isLastPage) "-- 没有更多了 --" else "上拉加载更多",
            color = colorResource(id = R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

@Composable
private fun CommonEmptyState(
    loading: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(colorResource(id = R.color.color_F0F0F0)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // While the first load runs an animated placeholder is shown instead of the empty-result
        // image and text.
        if (loading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 120.dp)
                    .size(90.dp, 60.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.default_img),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 80.dp)
                    .size(80.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "暂无客户",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(id = R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Suspends until the modal reports a choice and returns true only when confirm was pressed.
 */
private suspend fun showConfirmAwait(content: String): Boolean =
    suspendCancellableCoroutine { cont ->
        Uni.showModal(
            content = content,
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            success = { result ->
                if (cont.isActive) {
                    cont.resume(result.confirm)
                }
            }
        )
    }
