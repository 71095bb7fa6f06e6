/*
 * Shows a voucher list split over three tabs: a tab row sits above a horizontal pager, and each
 * page renders Items for its tab's type. The selected tab lives in three places: a saveable int
 * state, the pager, and VouchersBookPageStateCache. Effects copy changes between them whether the
 * change starts from a tap or a swipe. Refreshes come from a counter that every loadData call
 * bumps and every page receives, triggered by tab changes and by the "vouchers-book.reload" event,
 * whether it arrives live or sticky. Leaving the page clears both the page cache and the item
 * cache before calling onBack.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items.Items
import cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items.clearVoucherBookItemsStateCache

import kotlinx.coroutines.launch

/**
 * Each item's type equals its list index, and its width sets the tab's box width in
 * VouchersBookTab.
 */
private fun createTabList(): List<VouchersBookTabItem> {
    return listOf(
        VouchersBookTabItem("待记凭证", 95.dp, 0),
        VouchersBookTabItem("已记凭证", 80.dp, 1),
        VouchersBookTabItem("已结账凭证", 110.dp, 2)
    )
}

/**
 * 账本的凭证记录页面。
 *
 * @param params 路由参数。
 * @param onBack 离开页面时调用。
 * @param onNavigate 由凭证列表触发的页面跳转。
 */
@Composable
fun StatVouchersBookVouchersBookPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val tabs = remember { createTabList() }
    val scope = rememberCoroutineScope()
    // Restores the last tab from the cache on first entry, clamped to 0..2 so an out-of-range
    // cached value cannot select a missing tab; rememberSaveable also keeps it across
    // configuration changes.
    val activeTabIndex = rememberSaveable {
        mutableIntStateOf(
            VouchersBookPageStateCache.activeTabIndex.coerceIn(0, tabs.lastIndex)
        )
    }
    // Starting on the restored tab means entry needs no scroll.
    val pagerState = rememberPagerState(
        initialPage = activeTabIndex.intValue,
        pageCount = { tabs.size }
    )
    // Counter passed to every page as refreshSignal.
    val refreshSignal = remember { mutableLongStateOf(0L) }
    // Set only from the sticky reload event and passed to pages as refreshOnEnter.
    val refreshAfterReturn = remember { mutableStateOf(false) }

    // Incrementing guarantees a new value on every call, so two reloads in a row still give two
    // state changes (for example 3 then 4), which a boolean flag set to true twice would not.
    fun loadData() {
        refreshSignal.longValue += 1L
    }

    // Indexes outside 0..2 are ignored. State and cache are set before the pager moves, so the
    // highlight changes at once; when the pager settles, settledPage already equals activeTabIndex
    // and the swipe effect does not reload a second time.
    fun onTabClick(index: Int) {
        if (index !in tabs.indices) return
        activeTabIndex.intValue = index
        VouchersBookPageStateCache.activeTabIndex = index
        loadData()
        scope.launch {
            pagerState.animateScrollToPage(index)
        }
    }

    // The caches are cleared before onBack, while this composable is still active.
    fun leavePage() {
        VouchersBookPageStateCache.clear()
        clearVoucherBookItemsStateCache()
        onBack()
    }

    // Runs once per entry. A non-null result from consumeSticky means a reload was posted while no
    // listener was active, so pages are told to refresh on entering.
    LaunchedEffect(Unit) {
        EventUtil.fire("show-selected-voucher", emptyMap<String, Any>())
        if (EventUtil.consumeSticky("vouchers-book.reload") != null) {
            refreshAfterReturn.value = true
        }
    }

    // Keep the active tab in sync when the user swipes the pager.
    LaunchedEffect(pagerState.settledPage) {
        // A settled page outside the tab list is ignored.
        if (pagerState.settledPage !in tabs.indices) return@LaunchedEffect
        if (activeTabIndex.intValue != pagerState.settledPage) {
            activeTabIndex.intValue = pagerState.settledPage
            VouchersBookPageStateCache.activeTabIndex = pagerState.settledPage
            loadData()
        }
    }

    // Handles the other direction: a new activeTabIndex, from a tap or restored state, is written
    // to the cache and the pager jumps there without animation. After a swipe, currentPage already
    // matches, so no scroll happens.
    LaunchedEffect(activeTabIndex.intValue) {
        if (activeTabIndex.intValue in tabs.indices) {
            VouchersBookPageStateCache.activeTabIndex = activeTabIndex.intValue
        }
        if (activeTabIndex.intValue in tabs.indices &&
            activeTabIndex.intValue != pagerState.currentPage
        ) {
            pagerState.scrollToPage(activeTabIndex.intValue)
        }
    }

    DisposableEffect(Unit) {
        // The subscription id is kept so onDispose removes this listener only; loadData runs on
        // the composition's scope rather than directly inside the event callback.
        val subscriptionId = EventUtil.on("vouchers-book.reload") {
            scope.launch {
                loadData()
            }
        }
        onDispose {
            EventUtil.off("vouchers-book.reload", subscriptionId)
        }
    }

    // coerceAtLeast(0) keeps the upper bound non-negative, so coerceIn would not throw on an empty
    // tab list, where lastIndex is -1.
    VouchersBookScreen(
        tabs = tabs,
        activeTabIndex = activeTabIndex.intValue.coerceIn(0, tabs.lastIndex.coerceAtLeast(0)),
        onBack = ::leavePage,
        onTabClick = ::onTabClick
    ) {
        // weight(1f) gives the pager all the height left below the nav bar and the 50 dp tab row.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) { page ->
            val tab = tabs.getOrNull(page) ?: return@HorizontalPager
            // Every composed page gets the same refreshSignal, so a bump reaches neighbouring
            // pages too, not only the visible one.
            Items(
                type = tab.type,
                refreshSignal = refreshSignal.longValue,
                refreshOnEnter = refreshAfterReturn.value,
                modifier = Modifier.fillMaxSize(),
                onNavigate = onNavigate
            )
        }
    }
}

/**
 * Layout only; the pager lambda runs in ColumnScope so the caller can apply weight to it.
 */
@Composable
private fun VouchersBookScreen(
    tabs: List<VouchersBookTabItem>,
    activeTabIndex: Int,
    onBack: () -> Unit,
    onTabClick: (Int) -> Unit,
    pager: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        NavBar(
            title = "账本里发来的凭证",
            onBackClick = onBack
        )
        VouchersBookTabs(
            tabs = tabs,
            activeTabIndex = activeTabIndex,
            onTabClick = onTabClick
        )
        pager()
    }
}

@Composable
private fun VouchersBookTabs(
    tabs: List<VouchersBookTabItem>,
    activeTabIndex: Int,
    onTabClick: (Int) -> Unit
) {
    // Tabs are placed from the start at their fixed widths, so together they may not fill the row.
    Row(
        modifier = Modifier.fillMaxWidth().height(50.dp).background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        tabs.forEachIndexed { index, item ->
            VouchersBookTab(
                item = item,
                selected = activeTabIndex == index,
                isLeftmost = index == 0,
                onClick = { onTabClick(index) }
            )
        }
    }
}

@Composable
private fun VouchersBookTab(
    item: VouchersBookTabItem,
    selected: Boolean,
    isLeftmost: Boolean,
    onClick: () -> Unit
) {
    // The leftmost tab gets the Left press position, only its right side tight and a 15 dp edge
    // inset; every other tab is tight on both sides with no inset.
    Box(
        modifier = Modifier
            .width(item.width)
            .height(50.dp)
            .pressEffectClickable(
                position = if (isLeftmost) PressPosition.Left else PressPosition.Normal,
                tightSides = if (isLeftmost) {
                    setOf(PressSide.Right)
                } else {
                    setOf(PressSide.Left, PressSide.Right)
                },
                edgeContentInset = if (isLeftmost) 15.dp else 0.dp,
                onClick = onClick
            )
    ) {
        Text(
            text = item.title,
            modifier = Modifier.align(Alignment.Center).fillMaxWidth(),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        // The indicator is always laid out and only turns transparent when unselected, so
        // selecting a tab never shifts the layout.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 3.dp)
                .width(40.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    if (selected) colorResource(R.color.color_C40000) else Color.Transparent
                )
        )
    }
}
