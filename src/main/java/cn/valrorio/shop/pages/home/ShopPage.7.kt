package cn.valrorio.shop.pages.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Shop
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.home.components.MarketPanel
import cn.valrorio.shop.pages.home.components.ShopCarsState
import cn.valrorio.shop.pages.home.components.ShopPanel
import kotlin.collections.emptyMap
import kotlin.ranges.coerceAtMost

// Lays out either the market panel or the shop panel inside a white,
// full-width column.
@Composable
private fun ShopPanelContent(
    shop: Shop?,
    multiPane: Boolean,
    currentShopId: Long,
    swiperIndex: Int,
    scrollState: ScrollState,
    refreshVersion: Int,
    tabSwitchRefreshSignal: Long,
    businessScrollResetSignal: Long,
    marketIntroScrollResetSignal: Long,
    marketIntroScrollIndex: Int,
    marketIntroScrollOffset: Int,
    returnShakeSignal: Long,
    stockCarsState: ShopCarsState,
    soldCarsState: ShopCarsState,
    marketStockCarsState: ShopCarsState,
    modifier: Modifier = Modifier,
    onStockCount: (Long, Int) -> Unit,
    onSoldCount: (Long, Int) -> Unit,
    onMarketIntroScrollPosition: (Int, Int) -> Unit,
    onSwiper: (Int) -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null shop counts as not a market, so it falls through to ShopPanel, which is given no
        // shop and works from currentShopId alone.
        if (shop?.market == true) {
            // The market panel receives the swiper index capped at 1, so 3 arrives as 1. Its
            // swiper changes come back through onSwiper as onMarketList. The sold-cars state,
            // business reset and return-shake signals are not used in this branch.
            MarketPanel(
                shop = shop,
                multiPane = multiPane,
                currentShopId = currentShopId,
                scrollState = scrollState,
                swiperIndex = swiperIndex.coerceAtMost(1),
                refreshVersion = refreshVersion,
                tabSwitchRefreshSignal = tabSwitchRefreshSignal,
                introScrollResetSignal = marketIntroScrollResetSignal,
                introScrollIndex = marketIntroScrollIndex,
                introScrollOffset = marketIntroScrollOffset,
                carsState = marketStockCarsState,
                onStockCount = onStockCount,
                onIntroPosition = onMarketIntroScrollPosition,
                onMarketList = onSwiper,
                onPrizeCenter = { onNavigate("pages/shop/prize/prize/prize", emptyMap<String, Any?>()) },
                onNavigate = onNavigate
            )
        } else {
            ShopPanel(
                currentShopId = currentShopId,
                multiPane = multiPane,
                scrollState = scrollState,
                swiperIndex = swiperIndex,
                refreshVersion = refreshVersion,
                tabSwitchRefreshSignal = tabSwitchRefreshSignal,
                businessScrollResetSignal = businessScrollResetSignal,
                returnShakeSignal = returnShakeSignal,
                stockCarsState = stockCarsState,
                soldCarsState = soldCarsState,
                onStockCount = onStockCount,
                onSoldCount = onSoldCount,
                onNavigate = onNavigate
            )
        }
    }
}

private data class TabInkFrame(
    val ratio: Float,
    val alpha: Float
)

/**
 * enabled defaults to true. When it is false, the bar draws the icon and label in grey in place of
 * tint.
 */
private data class MarketBottomAction(
    val iconRes: Int,
    val textRes: Int,
    val tint: Color,
    val enabled: Boolean = true,
    val onClick: () -> Unit
)

@Composable
private fun MarketBottomActionBar(
    actions: List<MarketBottomAction>,
    modifier: Modifier = Modifier
) {
    val radius = rpx(12)
    /**
     * Modifier order matters here. The shadow comes before the clip so it is drawn outside the
     * rounded bounds. The clip precedes the background so the white fill takes the top-rounded
     * shape. The border is drawn over the fill, and the padding is applied last so it sits inside
     * the border.
     */
    Row(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = rpx(8),
                shape = RoundedCornerShape(topStart = radius, topEnd = radius)
            )
            .clip(RoundedCornerShape(topStart = radius, topEnd = radius))
            .background(Color.White)
            .border(
                width = 1.dp,
                color = Color(0xFFE4E4E4),
                shape = RoundedCornerShape(topStart = radius, topEnd = radius)
            )
            .padding(vertical = rpx(30)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // Every action gets weight 1f, so with three actions each takes a third of the bar's
        // width.
        actions.forEach { action ->
            val tint = if (action.enabled) action.tint else colorResource(R.color.color_999999)
            Row(
                modifier = Modifier
                    .weight(1f)
                    .noRippleClick(onClick = action.onClick),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Image(
                    modifier = Modifier.size(width = rpx(32), height = rpx(32)),
                    painter = painterResource(action.iconRes),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(tint)
                )
                // Fixed 10 rpx gap between the icon and the label.
                Box(modifier = Modifier.width(rpx(10)))
                Text(
                    text = androidx.compose.ui.res.stringResource(action.textRes),
                    color = tint,
                    style = fontPxST(13f).copy(
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp.rpx()
                    ),
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    }
}
