package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.discover.R
import cn.valrorio.discover.services.wholesaleService
import kotlinx.coroutines.launch

// Lists the current user's published wholesale cars with filters, pull-to-refresh and
// paging; list, filter and scroll state are restored when returning from a sub page.
@Composable
private fun WholesalePublishedScreen(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    val scope = rememberCoroutineScope()
    // The key includes the runtime user id, so a snapshot saved under one user is never restored
    // for another.
    val returnStateKey = remember { "wholesale-published|${userService.getRuntimeUserId()}" }
    // Read once per entry into the page; null means nothing was stored under this key, and every
    // field below falls back to its default.
    val returnState = remember { PageReturnStateStore.take(returnStateKey) as PublishedReturnSnapshot? }
    // A restored filter keeps its other fields, but the location is read again from
    // wholesaleService, since it may have been changed on a sub page.
    val param = remember(params) { mutableStateOf(returnState?.param?.copy(location = wholesaleService.getLocation()) ?: defaultPublishedParam()) }
    val condition = remember { mutableStateOf(returnState?.condition ?: PublishedCondition()) }
    val list = remember { mutableStateOf(returnState?.list ?: emptyList<PublishedCarRow>()) }
    val isRefreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val pendingReloadParam = remember { mutableStateOf<PublishedParam?>(null) }
    val isLastPage = remember { mutableStateOf(returnState?.isLastPage ?: false) }
    val isShowGoTop = remember { mutableStateOf(false) }
    val lastReachEndIndex = remember { mutableIntStateOf(-1) }
    val returnResultHandled = remember { mutableStateOf(false) }
    // This is recomputed only when param changes, so the filter chips follow every param copy.
    val selectedItems = remember(param.value) {
        selectedItems(param.value)
    }
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = returnState?.listIndex ?: 0, initialFirstVisibleItemScrollOffset = returnState?.listOffset ?: 0)
    val selectedScrollState = rememberScrollState(returnState?.selectedScroll ?: 0)
    val density = LocalDensity.current
    val navBottom = density.run { WindowInsets.navigationBars.getBottom(this).toDp() }
    // When the navigation bar inset is zero, a fixed 20dp is used so the list bottom and the
    // go-top button keep a margin.
    val bottomPadding = when {
        navBottom > 0.dp -> navBottom
        else -> 20.dp
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    // The first load uses "reload" mode with the param built above, so a restored filter is
    // queried with its refreshed location.
    LaunchedEffect(Unit) {
        if (returnState == null || returnResultHandled.value.not()) {
            loadData(
                param, loadingMore, isLoading, isRefreshing, isLastPage, pendingReloadParam, lastReachEndIndex, list, condition, scope, listState, "reload",
                param.value
            )
        }
    }

    // The go-top button shows as soon as the first item has scrolled out of view.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex }
            .collect { isShowGoTop.value = it > 0 }
    }

    // Keying on list size and the paging flags restarts the collector after each page or state
    // change. This lets the same end position trigger the next page again.
    LaunchedEffect(listState, list.value.size, isLastPage.value, isLoading.value, loadingMore.value) {
        snapshotFlow {
            val total = listState.layoutInfo.totalItemsCount
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            total to lastVisible
        }.collect { (total, lastVisible) ->
            if (lastVisible >= total - 4 && isLastPage.value.not() && isLoading.value.not()) {
                submitSearch(
                    param, scope, listState, list, loadingMore, isLoading, isRefreshing, isLastPage, pendingReloadParam, lastReachEndIndex,
                    condition,
                    ""
                )
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            text = "我的发布",
            bg = colorResource(R.color.color_FFFFFF),
            fronColor = colorResource(R.color.color_333333),
            textColor = colorResource(R.color.color_333333),
            onBack = { exitPage(returnStateKey, onBack) }
        )

        // Each opener is given the return key and the list, paging and scroll state, so the page
        // can be restored when the sub page returns.
        PublishedFilterPanel(
            param = param.value,
            selectedItems = selectedItems,
            selectedScrollState = selectedScrollState,
            onOpenLocation = {
                openLocation(param, onNavigate, returnStateKey, listState, selectedScrollState, condition, list, isLastPage)
            },
            onOpenBrand = {
                openBrand(param, onNavigate, returnStateKey, listState, selectedScrollState, condition, list, isLastPage)
            },
            onOpenCarType = {
                openCarType(condition, param, onNavigate, returnStateKey, listState, selectedScrollState, list, isLastPage)
            },
            onOpenEnvironmentalStandard = {
                openEnvironmentalStandard(condition, param, onNavigate, returnStateKey, listState, selectedScrollState, list, isLastPage)
            },
            onOpenMoreFilter = {
                openMoreFilter(condition, param, onNavigate, returnStateKey, listState, selectedScrollState, list, isLastPage)
            },
            onKeywordChange = { keyword -> param.value = param.value.copy(keyword = keyword) },
            onSearch = { keyword -> submitSearch(param, scope, listState, list, loadingMore, isLoading, isRefreshing, isLastPage, pendingReloadParam, lastReachEndIndex, condition, keyword) },
            onBlurSearch = { keyword -> blurSearch(param, scope, listState, list, loadingMore, isLoading, isRefreshing, isLastPage, pendingReloadParam, lastReachEndIndex, condition, keyword) },
            onRemoveSelected = { keyword -> removeSelected(param, scope, listState, list, loadingMore, isLoading, isRefreshing, isLastPage, pendingReloadParam, lastReachEndIndex, condition, keyword) },
            onClearSelected = { clearSelected(param, scope, listState, list, loadingMore, isLoading, isRefreshing, isLastPage, pendingReloadParam, lastReachEndIndex, condition) }
        )

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
            contentAlignment = Alignment.TopStart
        ) {
            // The empty state waits until loading ends, so it does not flash during the first
            // request.
            if (list.value.isEmpty() && isLoading.value.not()) {
                EmptyState()
            } else {
                Refresher(
                    refreshing = isRefreshing.value,
                    onRefresh = {
                        submitSearch(
                            param,
                            scope,
                            listState,
                            list,
                            loadingMore,
                            isLoading,
                            isRefreshing,
                            isLastPage,
                            pendingReloadParam,
                            lastReachEndIndex,
                            condition,
                            ""
                        )
                    },
                    modifier = androidx.compose.ui.Modifier.fillMaxSize()

                ) {
                    PublishedList(listState, list.value, bottomPadding)
                }
            }

            // The spinner appears only over an empty list, so loading more pages does not cover
            // rows already shown.
            if (isLoading.value && list.value.isEmpty()) {
                LoadingState()
            }

            if (isShowGoTop.value) {
                val painter = painterResource(R.drawable.totop)
                // 21dp corners on a 42dp box make the button a circle.
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = bottomPadding + 90.dp)
                        .size(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .clickable {
                            // The jump is not animated. The flag is cleared at once rather than
                            // waiting for the index flow to report 0.
                            scope.launch { listState.scrollToItem(0) }
                            isShowGoTop.value = false
                        }
                )
            }
        }
    }
}
