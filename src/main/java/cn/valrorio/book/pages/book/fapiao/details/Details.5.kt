package cn.valrorio.book.pages.book.fapiao.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Tab row above a pager that shows one vertically scrolling page per entry in state.tabs. Tab taps
 * and page index are passed up through the callbacks rather than kept here.
 */
@Composable
private fun FapiaoDetailsContent(
    state: FapiaoDetailsState,
    pagerState: PagerState,
    onPagerChange: (Int) -> Unit,
    onTabChange: (Int) -> Unit,
) {
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val dividerColor = colorResource(R.color.color_CCCCCC)
    val iPadLandscape = getDisplayService().isPadLandscape()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(whiteColor)
    ) {

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(whiteColor),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            FapiaoTabs(
                currentTabIndex = state.currentTabIndex,
                tabs = state.tabs,
                onTab = onTabChange,
                dividerColor = dividerColor,
            )

            // Takes all height left under the 43dp tab row. A page index with no matching tab
            // renders nothing.
            HorizontalPagerFlash(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                key = { page -> state.tabs.getOrNull(page)?.id ?: -1L },
            ) { page ->
                val tab = state.tabs.getOrNull(page) ?: return@HorizontalPagerFlash

                // Each page calls rememberScrollState itself, so pages keep separate scroll
                // positions.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(whiteColor)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Pages composed next to the selected one get false, so only the selected page
                    // is told it is current.
                    FapiaoTabContent(tab, page == state.currentTabIndex)
                    // Bottom gap is 10dp in tablet landscape and 24dp elsewhere.
                    Spacer(modifier = Modifier.height((if (iPadLandscape) 10f else 24f).dp))
                }
            }
        }
    }
}

// Horizontally scrollable tab row; the selected tab is bold with a red indicator below it.
@Composable
private fun FapiaoTabs(
    tabs: List<DetailsFapiaoItem>,
    currentTabIndex: Int,
    dividerColor: Color,
    onTab: (Int) -> Unit,
) {
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val blackColor = colorResource(R.color.color_000000)
    val greyColor = colorResource(R.color.color_606060)
    val redColor = colorResource(R.color.color_C40000)

    val scrollState = rememberScrollState()

    // 43dp is the 42.5dp tab row plus the 0.5dp divider below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(43.dp)
            .background(whiteColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.5.dp)
                .horizontalScroll(scrollState)
                .padding(start = 0.dp, end = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            tabs.forEachIndexed { index, item ->
                val onClick = remember(onTab, index) { { onTab(index) } }
                Box(
                    modifier = Modifier
                        .width(80.dp)
                        .height(35.dp)
                        .padding(end = if (index == tabs.lastIndex) 0.dp else 15.dp)
                        .clickable(onClick = onClick)
                ) {
                    Text(
                        item.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(35.dp)
                            .align(Alignment.Center),
                        color = if (currentTabIndex == index) blackColor else greyColor,
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = if (currentTabIndex == index) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                    // The 26dp bar sits at the bottom of the 35dp box, under the label.
                    if (currentTabIndex == index) {
                        Box(
                            modifier = Modifier
                                .width(26.dp)
                                .height(4.dp)
                                .align(Alignment.BottomCenter)
                                .background(redColor, RoundedCornerShape(4.dp))
                        )
                    }
                }
            }
        }
        HorizontalDivider(thickness = .5.dp, color = dividerColor)
    }
}
