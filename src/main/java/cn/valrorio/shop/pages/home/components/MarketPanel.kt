/*
 * Renders the market panel of the shop home page. It shows a header row with two tabs and an
 * activity button, then either the stock car list or the market introduction below it. MarketPanel
 * never changes the selected tab itself: it reads swiperIndex and only reports taps through
 * onSwiper, so the caller must pass the new index back for the content to switch. Scroll state,
 * refresh signals and the saved intro scroll position are handed straight to ShopCars or
 * ShopMarket, and both branches receive the same ScrollState.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

import kotlin.collections.setOf
import kotlin.collections.emptySet

/**
 * Everything on screen is derived from the parameters, and the callbacks are forwarded unchanged
 * to the child composables. If the caller passes no stockCarsState, the default argument supplies
 * one.
 */
@Composable
internal fun MarketPanel(
    shop: Shop? = null,
    multiPane: Boolean = false,
    currentShopId: Long,
    scrollState: ScrollState,
    swiperIndex: Int = 0,
    refreshVersion: Int = 0,
    tabSwitchRefreshSignal: Long = 0L,
    marketIntroScrollResetSignal: Long = 0L,
    marketIntroScrollIndex: Int = 0,
    marketIntroScrollOffset: Int = 0,
    stockCarsState: ShopCarsState = rememberShopCarsState(),
    onStockCount: (Long, Int) -> Unit = { _, _ -> },
    onMarketIntroScrollPosition: (Int, Int) -> Unit = { _, _ -> },
    onHideBoard: () -> Unit = {},
    onSwiper: (Int) -> Unit = {},
    onPrize: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 5.dp)
                .clickable {
                    // Any tap on the header row calls onHideBoard. The tabs and the activity
                    // button inside it have their own click handlers.
                    onHideBoard()
                },
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
            Row(
                Modifier.height(38.dp),
                Arrangement.Start,
                Alignment.CenterVertically
            ) {
                MarketTabItem("在售车辆", 0, swiperIndex, onSwiper)
                MarketTabItem("市场简介", 1, swiperIndex, onSwiper)
            }
            MarketPrizeButton("市场活动", onPrize, Modifier.padding(end = 1.dp))
        }

        // Only an index of 0 selects the stock list, and every other value falls to the intro
        // branch. For example, 5 is clamped to 1 and -1 reaches else, so both show ShopMarket.
        when (swiperIndex.coerceAtMost(1)) {
            0 -> {
                // The stock branch fixes the status, the filter scope key and isMarket, so these
                // values cannot be changed through MarketPanel. Counts come back through
                // onStockCount.
                ShopCars(
                    status = "库存",
                    currentShopId = currentShopId,
                    multiPane = multiPane,
                    filterScopeKey = "market-stock",
                    scrollState = scrollState,
                    tabSwitchRefreshSignal = tabSwitchRefreshSignal,
                    isMarket = true,
                    state = stockCarsState,
                    onCount = onStockCount,
                    refreshVersion = refreshVersion,
                    onNavigate = onNavigate,
                )
            }

            else -> {
                // The intro branch takes its starting position from marketIntroScrollIndex and
                // marketIntroScrollOffset and reports movement through
                // onMarketIntroScrollPosition. This lets the caller keep that pair between tab
                // switches.
                ShopMarket(
                    shop = shop,
                    currentShopId = currentShopId,
                    scrollState = scrollState,
                    scrollResetSignal = marketIntroScrollResetSignal,
                    initialScrollIndex = marketIntroScrollIndex,
                    initialScrollOffset = marketIntroScrollOffset,
                    refreshVersion = refreshVersion,
                    onScrollPositionChange = onMarketIntroScrollPosition,
                    onNavigate = onNavigate,
                )
            }
        }
    }
}

@Composable
private fun MarketTabItem(
    title: String,
    index: Int,
    currentIndex: Int,
    onClick: (Int) -> Unit,
) {
    // This uses the same clamp as MarketPanel, so with currentIndex 4 the tab with index 1 is
    // highlighted, which matches the intro content being shown.
    val active = currentIndex.coerceAtMost(1) == index
    // Tab index 0 sits at the left edge, so it gets the Left press position, a tight right side
    // and a 15dp edge inset. Every other tab uses Normal with no inset.
    Column(
        Modifier
            .widthIn(min = 85.dp)
            .height(38.dp)
            .pressEffectClickable(
                position = if (index == 0) PressPosition.Left else PressPosition.Normal,
                tightSides = if (index == 0) setOf(PressSide.Right) else emptySet(),
                edgeContentInset = if (index == 0) 15.dp else 0.dp,
                onClick = { onClick(index) },
            ),
        Arrangement.Center,
        Alignment.CenterHorizontally
    ) {
        // The font size is scaled through the display service. softWrap false and maxLines 1 keep
        // the title on a single line at the 85dp minimum width.
        Text(
            title,
            color = if (active) colorResource(R.color.color_000000) else colorResource(R.color.color_606060),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            softWrap = false,
            maxLines = 1,
        )
        // The indicator bar is always laid out. Inactive tabs paint it in the panel's background
        // colour, so the tab height stays the same when the selection changes.
        Box(
            modifier = Modifier
                .padding(top = 4.dp)
                .size(width = 42.5.dp, height = 4.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(if (active) Color(0xFFC40000) else colorResource(R.color.color_FFFFFF))
        )
    }
}

@Composable
private fun MarketPrizeButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This mirrors the first tab at the opposite edge. The caller's modifier is applied before the
    // height and click modifiers, so its 1dp end padding sits outside the pressable area.
    Row(
        Modifier
            .then(modifier)
            .height(38.dp)
            .pressEffectClickable(
                position = PressPosition.Right,
                tightSides = setOf(PressSide.Left),
                edgeContentInset = 15.dp,
                onClick = onClick,
            ),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        PrizeGifIcon(Modifier.padding(end = 5.dp).size(22.dp))
        Text(
            title,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
        )
        // A trailing glyph follows the title, drawn at size 10f in the same colour with a 2dp gap.
        Icon(
            "\uEAC3",
            10f,
            colorResource(R.color.color_000000),
            modifier = Modifier.padding(start = 2.dp),
        )
    }
}
