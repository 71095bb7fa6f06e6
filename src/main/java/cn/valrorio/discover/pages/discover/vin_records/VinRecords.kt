/*
 * Builds the history page from a nav bar, a two-tab bar and a horizontal pager whose pages are
 * QueryRecord and ErrorRecord. The four public composables all reach VinRecordsScreen through
 * DiscoverVinRecordsPage and pass params, onBack and onNavigate through unchanged. The selected
 * tab is held in currentIndex and kept in step with the pager both ways. A tab click sets it and
 * animates the pager, and a settled page change copies currentPage back. The tab count and the
 * page count both come from VinRecordsTabs, so they always agree.
 */
package cn.valrorio.discover.pages.discover.vin_records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.vin_records.components.error.ErrorRecord
import cn.valrorio.discover.pages.discover.vin_records.components.query.QueryRecord

import kotlinx.coroutines.launch

/**
 * List order fixes the page indices: index 0 is query records and index 1 is correction records,
 * which must match the when branches in the pager.
 */
private val VinRecordsTabs = listOf(
    VinRecordsTab(title = "查询记录"),
    VinRecordsTab(title = "纠错记录")
)

/**
 * 历史记录页（vin_records）。
 */
@Composable
fun DiscoverVinRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: NavigateCallback = { _, _ -> }
) {
    VinRecordsScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Alias entry point that forwards everything to DiscoverVinRecordsPage, so each of these names
 * renders the same screen.
 */
@Composable
fun DiscoverVinRecordsVinRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: NavigateCallback = { _, _ -> }
) {
    DiscoverVinRecordsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Another alias with the same forwarding as above.
 */
@Composable
fun VinRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: NavigateCallback = { _, _ -> }
) {
    DiscoverVinRecordsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Another alias with the same forwarding as above.
 */
@Composable
fun VinRecordsVinRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: NavigateCallback = { _, _ -> }
) {
    DiscoverVinRecordsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
private fun VinRecordsScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: NavigateCallback
) {
    val scope = rememberCoroutineScope()
    // Drives the tab highlight on its own, so a click can highlight the target tab at once, before
    // the pager animation finishes.
    var currentIndex by remember { mutableIntStateOf(0) }
    // The page count is read from the tab list, which gives 2 pages here.
    val pagerState = rememberPagerState(pageCount = { VinRecordsTabs.size })

    // Keyed on currentPage, so the effect restarts on every page change and copies it into
    // currentIndex; without it, swiping would leave the highlight on the old tab.
    LaunchedEffect(pagerState.currentPage) {
        currentIndex = pagerState.currentPage
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
        // The back click calls Uni.hideKeyboard before onBack, in that order.
        NavBar(
            title = "历史记录",
            navBackgroundColor = colorResource(R.color.color_FFFFFF),
            backIconColor = colorResource(R.color.color_333333),
            titleColor = colorResource(R.color.color_333333),
            onBackClick = {
                Uni.hideKeyboard()
                onBack()
            }
        )

        // A click updates currentIndex first and then launches the scroll in the remembered scope,
        // because animateScrollToPage suspends and needs a coroutine.
        VinRecordsTabBar(
            currentIndex = currentIndex,
            onTabClick = { index ->
                currentIndex = index
                scope.launch { pagerState.animateScrollToPage(index) }
            }
        )

        // weight(1f) gives the pager all the height left below the nav bar and the tab bar.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_FFFFFF))
        ) { page ->
            Box(modifier = Modifier.fillMaxSize()) {
                // Only pages 0 and 1 exist, since pageCount is the tab list size; any other index
                // would leave the Box empty.
                when (page) {
                    // Only the query page receives onBack; the correction page gets params and
                    // onNavigate only.
                    0 -> QueryRecord(params = params, onBack = onBack, onNavigate = onNavigate)
                    1 -> ErrorRecord(params = params, onNavigate = onNavigate)
                }
            }
        }
    }
}

@Composable
private fun VinRecordsTabBar(
    currentIndex: Int,
    onTabClick: (Int) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each item gets weight(1f), so the two tabs split the row width equally, and an item is
        // selected when its index equals currentIndex.
        VinRecordsTabs.forEachIndexed { index, tab ->
            VinRecordsTabItem(
                title = tab.title,
                selected = currentIndex == index,
                modifier = Modifier.weight(1f),
                onClick = { onTabClick(index) }
            )
        }
    }
}

@Composable
private fun VinRecordsTabItem(
    title: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier
            .height(50.dp)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A selected tab uses color_333333 in bold, and an unselected one uses color_8B8B8B in
        // normal weight; both are one line, ellipsized on overflow.
        Text(
            text = title,
            modifier = Modifier.padding(bottom = 5.dp),
            color = colorResource(if (selected) R.color.color_333333 else R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The 40×6 dp indicator is always laid out and is only made transparent when unselected,
        // so the text does not shift when the selection changes.
        Box(
            modifier = Modifier
                .width(40.dp)
                .height(6.dp)
                .background(
                    if (selected) colorResource(R.color.color_C40000) else Color.Transparent,
                    RoundedCornerShape(3.dp)
                )
        )
    }
}
