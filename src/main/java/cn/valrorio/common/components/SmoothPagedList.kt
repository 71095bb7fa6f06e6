/*
 * Renders a paged list in which every slot shows either an item read from
 * SmoothPagedListDataSource or a skeleton row. Loading follows one of three paths. A Paging Pager
 * with placeholders runs once the first page is ready, the total is known and the visible page is
 * not prioritized. When the visible page is prioritized, a window loader fetches the pages around
 * the viewport. Without total placeholders, an append loader fetches the next page near the end.
 * Rows are always drawn from dataSource.itemAt, and pagingItems is indexed only so Paging notices
 * access and loads. The effects are keyed on dataSource and pagerGeneration, so a new generation
 * restarts them and resets the flags.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems

import cn.valrorio.common.R
import cn.valrorio.common.services.getDisplayService

import kotlin.math.ceil

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val DEFAULT_PAGE_SIZE = 10

private const val DEFAULT_FALLBACK_SLOT_COUNT = 40

/**
 * The page count used by the loaders comes from prefetchDistance, the number of rows that fit in
 * triggerDistance. For example, 300.dp over the default 107.dp row gives 2.8, rounded up to 3,
 * which stays within a page of 10. With the 72.dp daily row, 300.dp gives 4.17, rounded up to 5.
 */
@Composable
fun <T : Any> SmoothPagedList(
    dataSource: SmoothPagedListDataSource<T>,
    requestPage: suspend (Int) -> SmoothPagedListPage<T>?,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    flingBehavior: FlingBehavior = ScrollableDefaults.flingBehavior(),
    bigPic: Boolean = true,
    triggerDistance: Dp = 300.dp,
    estimatedItemHeight: Dp? = null,
    prioritizeVisiblePage: Boolean = false,
    preloadSecondPage: Boolean = false,
    skeletonType: SmoothPagedListSkeletonType = SmoothPagedListSkeletonType.VEHICLE,
    noMoreText: List<String> = listOf("正在拼命拉取...", "-- 已经到底了 --"),
    onPageLoaded: (Int, SmoothPagedListPage<T>) -> Unit = { _, _ -> },
    headerContent: LazyListScope.() -> Unit = {},
    footerContent: LazyListScope.() -> Unit = {},
    emptyContent: @Composable LazyItemScope.() -> Unit = {},
    itemContentType: (T) -> Any? = { null },
    itemContent: @Composable LazyItemScope.(index: Int, item: T) -> Unit
) {
    val isDarkMode by getDisplayService().isDarkMode().collectAsState()
    val scope = rememberCoroutineScope()
    // This keeps the divisions by pageSize below, and the Paging config, away from a zero or
    // negative size.
    val pageSize = dataSource.pageSize.coerceAtLeast(1)
    // The estimate is used only for prefetchDistance, and its defaults match the heights of the
    // skeleton rows defined below.
    val itemHeight = estimatedItemHeight ?: when (skeletonType) {
        SmoothPagedListSkeletonType.DAILY -> 72.dp
        SmoothPagedListSkeletonType.INVESTMENT -> 96.dp
        SmoothPagedListSkeletonType.VEHICLE -> if (bigPic) 107.dp else 94.dp
    }
    // Number of rows that fit into the trigger distance, limited to one page.
    val prefetchDistance = ceil(triggerDistance / itemHeight).toInt().coerceIn(1, pageSize)
    // The effects and the pager factory live longer than one composition, so they call through
    // these holders to reach the latest lambdas without restarting.
    val currentRequestPage by rememberUpdatedState(requestPage)
    val currentOnPageLoaded by rememberUpdatedState(onPageLoaded)
    // Paging is used only when the first page is ready, total placeholders are enabled and the
    // visible page is not prioritized; otherwise the effects below do the loading.
    val usePaging = dataSource.firstPageReady && dataSource.useTotalPlaceholders && !prioritizeVisiblePage
    val pagingItems = if (usePaging) {
        // A bump of pagerGeneration builds a new Pager, which discards every page the old one
        // held.
        val pager = remember(dataSource, dataSource.pagerGeneration, pageSize, prefetchDistance) {
            val config = if (dataSource.useTotalPlaceholders) {
                // Paging keeps at most six pages before dropping some, for example 60 items at
                // page size 10. A jump across more than two pages of placeholders makes it reload
                // near the new position instead of loading page by page.
                PagingConfig(
                    pageSize = pageSize,
                    prefetchDistance = prefetchDistance,
                    enablePlaceholders = true,
                    initialLoadSize = pageSize,
                    maxSize = pageSize * 6,
                    jumpThreshold = pageSize * 2
                )
            } else {
                PagingConfig(
                    pageSize = pageSize,
                    prefetchDistance = prefetchDistance,
                    enablePlaceholders = false,
                    initialLoadSize = pageSize
                )
            }
            // Pages are numbered from 1. The load callback is launched on the composition scope,
            // so onPageLoaded runs outside the paging load itself.
            Pager(
                config = config,
                initialKey = 1,
                pagingSourceFactory = {
                    SmoothPagingSource(
                        dataSource,
                        { page -> currentRequestPage(page) },
                        { pageNumber, page -> scope.launch { currentOnPageLoaded(pageNumber, page) } }
                    )
                }
            )
        }
        pager.flow.collectAsLazyPagingItems()
    } else {
        null
    }
    // Both flags reset with each data source or generation, so the warm-up trigger below can fire
    // once per generation.
    var initialViewportUserScrolled by remember(dataSource, dataSource.pagerGeneration) { mutableStateOf(false) }
    var initialSecondPageTriggered by remember(dataSource, dataSource.pagerGeneration) { mutableStateOf(false) }

    // In prioritized mode, page 2 can be fetched ahead of time once page 1 is ready. For example,
    // with a page size of 10 and an initial total of 25, page 2 is requested here unless it is
    // already loaded or page 1 was the last.
    LaunchedEffect(dataSource, dataSource.pagerGeneration, dataSource.firstPageReady, prioritizeVisiblePage, preloadSecondPage) {
        if (
            preloadSecondPage &&
            prioritizeVisiblePage &&
            dataSource.useTotalPlaceholders &&
            dataSource.firstPageReady &&
            dataSource.initialTotalCount > pageSize &&
            !dataSource.lastPage &&
            !dataSource.isPageLoaded(2)
        ) {
            dataSource.loadPage(2, currentRequestPage)?.let { currentOnPageLoaded(2, it) }
        }
    }

    // The window loader keeps the pages under the viewport, plus the prefetch rows, loading in
    // parallel, with one child job per page.
    LaunchedEffect(dataSource, dataSource.pagerGeneration, state, prefetchDistance, prioritizeVisiblePage) {
        if (prioritizeVisiblePage && dataSource.useTotalPlaceholders) {
            var lastRequestedPage = -1
            val inFlight = mutableMapOf<Int, Job>()
            try {
                // The revision in the tuple makes snapshotFlow emit again after the data changes,
                // even when the visible indexes stay the same, because equal values are not
                // re-emitted.
                snapshotFlow { state.visibleSlotRange(dataSource) }
                    .collect { (_, firstVisible, lastVisible) ->
                        if (firstVisible < 0 || lastVisible < 0) return@collect
                        // For example, with a page size of 10, a prefetch of 3 and slots 18 to 24
                        // visible, firstPage is 18/10+1 = 2 and endPage is 27/10+1 = 3, so pages 2
                        // and 3 are wanted.
                        val firstPage = firstVisible / pageSize + 1
                        val endPage = (lastVisible + prefetchDistance) / pageSize + 1
                        // When the visible page changes, loads outside the new window are dropped.
                        if (firstPage != lastRequestedPage) {
                            lastRequestedPage = firstPage
                            // Jobs are cancelled only when the first visible page changes, so
                            // small scrolls within a page do not abort loads already running.
                            inFlight.keys.filter { it !in firstPage..endPage }.forEach { inFlight.remove(it)?.cancel() }
                        }
                        for (page in firstPage..endPage) {
                            // Pages that are already loaded, or whose job is still active, are
                            // skipped, so each page has at most one live request from this loader.
                            if (dataSource.isPageLoaded(page) || inFlight[page]?.isActive == true) continue
                            // The jobs are children of the effect's coroutine, so a restart of the
                            // effect cancels them along with it.
                            inFlight[page] = launch {
                                dataSource.loadPage(page, currentRequestPage)?.let { currentOnPageLoaded(page, it) }
                            }
                        }
                    }
            } finally {
                // When the effect ends or restarts, every job this loader started is cancelled and
                // forgotten.
                inFlight.values.forEach { it.cancel() }
                inFlight.clear()
            }
        }
    }

    // The append loader runs only without total placeholders. Loading happens inside collect, so
    // it handles one page at a time.
    LaunchedEffect(dataSource, dataSource.pagerGeneration, state, prefetchDistance, dataSource.useTotalPlaceholders) {
        if (!dataSource.useTotalPlaceholders) {
            snapshotFlow { state.lastVisibleSlot(dataSource) }
                .collect { (_, lastVisible, totalCount) ->
                    if (lastVisible < 0 || dataSource.lastPage) return@collect
                    // For example, with 20 items and a prefetch of 3, the last visible slot 16
                    // gives 19 < 20 and does nothing, while slot 17 reaches 20 and requests page
                    // 20/10+1 = 3.
                    if (lastVisible + prefetchDistance < totalCount) return@collect
                    val nextPage = totalCount / dataSource.pageSize.coerceAtLeast(1) + 1
                    if (dataSource.isPageLoaded(nextPage)) return@collect
                    dataSource.loadPage(nextPage, currentRequestPage)?.let { currentOnPageLoaded(nextPage, it) }
                }
        }
    }

    // Any scroll marks the viewport as user-moved, which turns off the warm-up below.
    LaunchedEffect(dataSource, dataSource.pagerGeneration, state) {
        snapshotFlow { state.isScrollInProgress }
            .collect { inProgress ->
                if (inProgress) {
                    initialViewportUserScrolled = true
                }
            }
    }

    // The warm-up watches the last slot of page 1, at index pageSize-1. If it shows before the
    // user scrolls, it reads slot pageSize so Paging sees access past page 1 and fetches page 2.
    LaunchedEffect(dataSource, dataSource.pagerGeneration, state, pagingItems) {
        pagingItems ?: return@LaunchedEffect
        val warmedKey = "smooth-slot-${pageSize - 1}"
        snapshotFlow { state.visibleContainsKey(dataSource, warmedKey) }
            .collect { (_, isVisible) ->
                // The first page fills the initial viewport: touch the next slot so paging fetches page 2.
                if (!isVisible || initialSecondPageTriggered || initialViewportUserScrolled) return@collect
                // No warm-up happens when there is no next page, or when Paging has no slot beyond
                // the first page.
                if (dataSource.lastPage || pageSize >= pagingItems.itemCount) return@collect
                initialSecondPageTriggered = true
                pagingItems[pageSize]
            }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = state,
        flingBehavior = flingBehavior
    ) {
        headerContent()
        // The larger of the two counts is used, so slots exist for every placeholder either side
        // reports.
        val itemCount = maxOf(dataSource.totalCount(), pagingItems?.itemCount ?: 0)
        if (itemCount == 0) {
            item(key = "smooth-empty", contentType = "smooth-empty") {
                emptyContent()
            }
        } else {
            // The slot key format is what visibleSlotIndexes parses, so changing it stops every
            // scroll-driven loader from seeing the visible slots.
            items(
                count = itemCount,
                key = { index -> "smooth-slot-$index" },
                contentType = { index ->
                    dataSource.itemAt(index)?.let(itemContentType) ?: when (skeletonType) {
                        SmoothPagedListSkeletonType.DAILY -> "smooth-placeholder-daily"
                        SmoothPagedListSkeletonType.INVESTMENT -> "smooth-placeholder-investment"
                        SmoothPagedListSkeletonType.VEHICLE -> if (bigPic) "smooth-placeholder-big" else "smooth-placeholder-small"
                    }
                }
            ) { index ->
                if (pagingItems != null && index < pagingItems.itemCount) {
                    pagingItems[index]
                }
                val item = dataSource.itemAt(index)
                if (item != null) {
                    itemContent(index, item)
                } else {
                    // A skeleton slot becomes tappable to retry only while a Paging load state is
                    // in error.
                    val loadError = pagingItems?.hasLoadError() == true
                    Box(
                        modifier = Modifier.clickable(enabled = loadError) {
                            pagingItems?.retry()
                        },
                        contentAlignment = Alignment.TopStart
                    ) {
                        when (skeletonType) {
                            SmoothPagedListSkeletonType.DAILY -> SmoothPagedListDailyRunwayRow(isDarkMode = isDarkMode)
                            SmoothPagedListSkeletonType.INVESTMENT -> SmoothPagedListInvestmentRunwayRow(isDarkMode = isDarkMode)
                            SmoothPagedListSkeletonType.VEHICLE -> SmoothPagedListRunwayRow(bigPic = bigPic, isDarkMode = isDarkMode)
                        }
                    }
                }
            }
            // A load-more row always follows the slots. It shows the end text or an error, and its
            // tap retries through the path that matches the current loading mode.
            item(key = "smooth-load-more", contentType = "smooth-load-more") {
                val loadError = dataSource.loadMoreFailed || pagingItems?.hasLoadError() == true
                Box(
                    modifier = Modifier.clickable(enabled = loadError) {
                        // In prioritized mode and append mode, the data source retries its first
                        // failed page, and in Paging mode, the pager retries.
                        if (prioritizeVisiblePage) {
                            dataSource.firstFailedPage()?.let { dataSource.retryPage(it) }
                        } else if (dataSource.useTotalPlaceholders) {
                            pagingItems?.retry()
                        } else {
                            dataSource.firstFailedPage()?.let { dataSource.retryPage(it) }
                        }
                    },
                    contentAlignment = Alignment.TopStart
                ) {
                    // With loading fixed to false, the row shows text only on the last page or
                    // after an error. An error replaces the end text with the retry text.
                    LoadMore(
                        loading = false,
                        showNoMore = dataSource.lastPage || loadError,
                        loadingText = if (loadError) listOf("正在拼命拉取...", "-- 加载失败，点击重新加载 --") else noMoreText,
                        textColorOverride = if (loadError) androidx.compose.ui.graphics.Color(0xFF272727) else androidx.compose.ui.graphics.Color.Unspecified
                    )
                }
            }
            footerContent()
        }
    }
}

/**
 * Keys that are not strings or do not start with the slot prefix, such as the header, empty,
 * load-more and footer items, are skipped.
 */
private fun <T : Any> androidx.compose.foundation.lazy.LazyListState.visibleSlotIndexes(): List<Int> =
    layoutInfo.visibleItemsInfo.mapNotNull { item ->
        (item.key as? String)?.takeIf { it.startsWith("smooth-slot-") }?.removePrefix("smooth-slot-")?.toIntOrNull()
    }

/**
 * The tuple holds the revision and the lowest and highest visible slot, using -1 for both when no
 * slot is on screen.
 */
private fun <T : Any> androidx.compose.foundation.lazy.LazyListState.visibleSlotRange(
    source: SmoothPagedListDataSource<T>
): Triple<Int, Int, Int> {
    val visibleIndexes = visibleSlotIndexes<T>()
    return Triple(source.revision, visibleIndexes.minOrNull() ?: -1, visibleIndexes.maxOrNull() ?: -1)
}

/**
 * The tuple holds the revision, the highest visible slot (-1 when none) and the data source's
 * total count, which the append loader compares against.
 */
private fun <T : Any> androidx.compose.foundation.lazy.LazyListState.lastVisibleSlot(
    source: SmoothPagedListDataSource<T>
): Triple<Int, Int, Int> {
    val visibleIndexes = visibleSlotIndexes<T>()
    return Triple(source.revision, visibleIndexes.maxOrNull() ?: -1, source.totalCount())
}

/**
 * The key counts as visible only when its item starts at or above the viewport's end offset.
 */
private fun <T : Any> androidx.compose.foundation.lazy.LazyListState.visibleContainsKey(
    source: SmoothPagedListDataSource<T>,
    key: String
): Pair<Int, Boolean> {
    val layout = layoutInfo
    return source.revision to layout.visibleItemsInfo.any { it.key == key && it.offset <= layout.viewportEndOffset }
}

/**
 * The vehicle skeleton's total height is 107.dp or 94.dp, matching the estimates used for
 * prefetchDistance, so swapping in loaded rows of that height keeps the scroll position steady.
 */
@Composable
private fun SmoothPagedListRunwayRow(
    bigPic: Boolean,
    isDarkMode: Boolean,
    modifier: Modifier = Modifier
) {
    val base = if (isDarkMode) Color.White.copy(alpha = 0.14f) else Color(0xFFF0F0F0)
    val highlight = if (isDarkMode) Color.White.copy(alpha = 0.08f) else Color(0xFFF0F0F0)
    val height = if (bigPic) 107.dp else 94.dp
    val image = if (bigPic) 86.dp else 60.dp
    val imageHeight = if (bigPic) 64.5.dp else 45.dp
    val cornerRadius = RoundedCornerShape(3.dp)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 10.dp, top = 12.dp, end = 10.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(imageHeight),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Spacer(modifier = Modifier.width(image).height(imageHeight).clip(cornerRadius).background(base))
            Column(
                modifier = Modifier.padding(start = 10.dp).fillMaxHeight().weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(modifier = Modifier.fillMaxWidth().height(14.dp).clip(cornerRadius).background(base))
                Spacer(
                    modifier = Modifier.padding(top = 10.dp).fillMaxWidth(0.7f).height(11.dp).clip(cornerRadius).background(base)
                )
                Spacer(
                    modifier = Modifier.padding(top = 9.dp).fillMaxWidth(0.5f).height(11.dp).clip(cornerRadius).background(base)
                )
            }
        }
        Spacer(
            modifier = Modifier.padding(top = 12.dp).fillMaxWidth().height(0.5.dp).background(highlight)
        )
    }
}

/**
 * The daily skeleton is a fixed 72.dp row, the same value as its height estimate. It has a title
 * bar and a right-side bar, then a short line and a divider.
 */
@Composable
private fun SmoothPagedListDailyRunwayRow(
    isDarkMode: Boolean,
    modifier: Modifier = Modifier
) {
    val base = if (isDarkMode) Color.White.copy(alpha = 0.14f) else Color(0xFFF0F0F0)
    val cornerRadius = RoundedCornerShape(3.dp)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(72.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 13.dp, end = 15.dp, bottom = 12.5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Spacer(
                modifier = Modifier.fillMaxWidth(0.42f).height(14.dp).clip(cornerRadius).background(base)
            )
            Spacer(modifier = Modifier.weight(1f))
            Spacer(
                modifier = Modifier.width(82.dp).height(14.dp).clip(cornerRadius).background(base)
            )
        }
        Spacer(
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth(0.35f)
                .height(11.dp)
                .clip(cornerRadius)
                .background(base)
        )
        Spacer(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(if (isDarkMode) Color.White.copy(alpha = 0.08f) else Color(0xFFDCDCDC))
        )
    }
}

/**
 * The investment skeleton is a fixed 96.dp row, with the first 5.dp left as a top gap on the outer
 * background and the card content below it.
 */
@Composable
private fun SmoothPagedListInvestmentRunwayRow(
    isDarkMode: Boolean,
    modifier: Modifier = Modifier
) {
    val base = if (isDarkMode) Color.White.copy(alpha = 0.14f) else Color(0xFFF0F0F0)
    val line = if (isDarkMode) Color.White.copy(alpha = 0.08f) else Color(0xFFDCDCDC)
    val cornerRadius = RoundedCornerShape(3.dp)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(96.dp)
            .background(colorResource(id = R.color.color_F0F0F0))
            .padding(top = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.color_FFFFFF))
                .padding(start = 15.dp, top = 12.dp, end = 15.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Spacer(
                    modifier = Modifier.fillMaxWidth(0.38f).height(16.dp).clip(cornerRadius).background(base)
                )
                Spacer(modifier = Modifier.weight(1f))
                Spacer(
                    modifier = Modifier.width(82.dp).height(16.dp).clip(cornerRadius).background(base)
                )
            }
            Spacer(
                modifier = Modifier.padding(top = 8.dp).fillMaxWidth(0.58f).height(12.dp).clip(cornerRadius).background(base)
            )
            Spacer(
                modifier = Modifier.padding(top = 10.dp).fillMaxWidth().height(0.5.dp).background(line)
            )
            Spacer(
                modifier = Modifier.padding(top = 9.dp).fillMaxWidth(0.48f).height(11.dp).clip(cornerRadius).background(base)
            )
        }
    }
}

/**
 * An error in any of the three load states, refresh, prepend or append, counts, so a failed
 * refresh also enables the retry taps.
 */
private fun <T : Any> androidx.paging.compose.LazyPagingItems<T>.hasLoadError(): Boolean =
    loadState.refresh is LoadState.Error ||
        loadState.prepend is LoadState.Error ||
        loadState.append is LoadState.Error
