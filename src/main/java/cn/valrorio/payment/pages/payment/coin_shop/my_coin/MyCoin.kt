/*
 * Shows the user's coin balance over a header image, with a swipeable pager of three record lists
 * below it that a row of tabs switches between. The balance starts at 0 and is filled by
 * paymentService.getMyCoin in an effect that runs when the page enters composition. One pager
 * state links the tabs and the pager. Tabs read currentPage to highlight themselves and scroll the
 * pager on click. Swiping changes currentPage, which recomposes the tabs. The back arrow and the
 * rules link only call the onBack and onNavigate callbacks the caller supplies.
 */
package cn.valrorio.payment.pages.payment.coin_shop.my_coin

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.payment.R
import cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.expired.ExpiredPage
import cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.get.GetPage
import cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.use.UsePage
import cn.valrorio.payment.services.paymentService

import kotlinx.coroutines.launch

/**
 * Route handed to onNavigate with a fixed "index" parameter when the rules text is tapped; the
 * caller decides what the route opens.
 */
private const val PROTOCOL_ROUTE = "pages/common/protocol/protocol"
/**
 * Shared gold colour for the title, back icon, rules text, balance number and unit label.
 */
private val CoinGold = Color(0xFFF6E0C7)
/**
 * Fill of the underline bar, shown only under the selected tab.
 */
private val TabRed = Color(0xFFC40000)

@Composable
fun MyCoinPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // animateScrollToPage is a suspend call and click handlers are not coroutines, so the tabs
    // launch it here. This scope is tied to the composition, so pending scrolls stop when the page
    // leaves.
    val scope = rememberCoroutineScope()
    // The page count of 3 must match the three tabs and the branches of the when in the pager
    // content.
    val pagerState = rememberPagerState(pageCount = { 3 })
    // Writing this state recomposes the balance text; it shows 0 until the fetch below returns.
    var myCoin by remember { mutableIntStateOf(0) }

    val bgColor = colorResource(R.color.color_F0F0F0)
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val blackColor = colorResource(R.color.color_000000)
    val grayColor = colorResource(R.color.color_8B8B8B)

    // Keyed on Unit, so the fetch runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        myCoin = paymentService.getMyCoin()
    }

    Column(modifier = Modifier.fillMaxSize().background(bgColor)) {
        // Header layers are stacked in order: cropped background image, transparent nav bar, then
        // the balance row pinned to the bottom.
        Box(modifier = Modifier.fillMaxWidth().height(190.dp)) {
            Image(
                painter = painterResource(R.drawable.coin_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            NavBar(
                title = "积分",
                navBackgroundColor = Color.Transparent,
                titleColor = CoinGold,
                backIconColor = CoinGold,
                rightButton = {
                    Text(
                        "积分规则",
                        fontSize = displayService.getFontSize(16f).sp,
                        color = CoinGold,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .padding(end = 10.dp)
                            .clickable { onNavigate(PROTOCOL_ROUTE, mapOf("index" to 12)) }
                    )
                },
                onBackClick = onBack
            )
            // Pinned to the header's bottom edge and raised 28dp so it sits below the nav bar.
            Row(
                verticalAlignment = Alignment.Bottom,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 28.dp)
            ) {
                // The inner Box centres the row horizontally. The 8dp bottom padding on the icon
                // and unit label lifts them against the 37.5sp number, which is bottom-aligned.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Image(
                            painter = painterResource(R.drawable.coin_money),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 7.5.dp, bottom = 8.dp)
                                .size(17.dp)
                        )
                        Text(myCoin.toString(), color = CoinGold, fontSize = 37.5.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "积分",
                            color = CoinGold,
                            fontSize = displayService.getFontSize(17f).sp,
                            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
                        )
                    }
                }
            }
        }
        // Tabs have no weight, so each takes its text width plus 15dp on each side and they pack
        // from the left.
        Row(modifier = Modifier.fillMaxWidth().height(50.dp).background(whiteColor)) {
            // Selection follows currentPage, the page nearest the pager's snap position, so the
            // highlight can move during a swipe, before the swipe settles.
            CoinTabItem("获得记录", pagerState.currentPage == 0, blackColor, grayColor) {
                scope.launch { pagerState.animateScrollToPage(0) }
            }
            CoinTabItem("兑换记录", pagerState.currentPage == 1, blackColor, grayColor) {
                scope.launch { pagerState.animateScrollToPage(1) }
            }
            CoinTabItem("即将过期", pagerState.currentPage == 2, blackColor, grayColor) {
                scope.launch { pagerState.animateScrollToPage(2) }
            }
        }
        // weight(1f) gives the pager all height left after the 190dp header and the 50dp tab row.
        // navigationBarsPadding keeps the lists clear of the system navigation bar.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(bgColor)
                .navigationBarsPadding()
        ) { page ->
            when (page) {
                // Page 0 matches the first tab, and so on; the else branch covers page 2.
                0 -> GetPage()
                1 -> UsePage()
                else -> ExpiredPage()
            }
        }
    }
}

@Composable
private fun CoinTabItem(title: String, selected: Boolean, selectedTabTextColor: Color, unselectedTabTextColor: Color, onClick: () -> Unit) {
    // clickable comes after padding, so the 15dp side gaps are not part of the tap target.
    Column(
        modifier = Modifier
            .height(50.dp)
            .padding(start = 15.dp, end = 15.dp)
            .clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            title,
            fontSize = displayService.getFontSize(17f).sp,
            color = if (selected) selectedTabTextColor else unselectedTabTextColor,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.padding(top = 14.dp)
        )
        // The bar is always laid out and only turns transparent when unselected, so the tab height
        // stays fixed when selection changes. The 10dp corner radius is larger than half the 6dp
        // height, so the corners clamp to 3dp and both ends come out fully round.
        Box(
            modifier = Modifier
                .padding(top = 5.dp)
                .size(width = 40.dp, height = 6.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (selected) TabRed else Color.Transparent)
        )
    }
}
