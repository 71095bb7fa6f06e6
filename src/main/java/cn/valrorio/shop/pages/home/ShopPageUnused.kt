/*
 * Builds a bottom bar of icon-and-label buttons. MarketBottomAction holds one button's icon and
 * label resource ids, tint, enabled flag and click handler. MarketBottomActionBar lays a list of
 * them out in one row. The bar reads no shared state: each action's enabled flag alone decides
 * both its colour and whether its handler runs.
 */
package cn.valrorio.shop.pages.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.shopManagerService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.home.components.ShopNavBar
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import androidx.compose.foundation.ScrollState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.shop.pages.home.components.ShopCarsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.verticalScroll
import cn.valrorio.common.models.Shop
import cn.valrorio.shop.services.shopSoldCarService
import kotlinx.coroutines.delay
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.pages.home.components.ShopBoard
import cn.valrorio.shop.pages.home.components.ShopBoardState
import cn.valrorio.shop.pages.home.components.ShopHeader
import cn.valrorio.shop.pages.home.components.ShopPosters
import cn.valrorio.shop.pages.home.components.ShopPostersState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.shop.pages.home.components.MarketPanel
import cn.valrorio.shop.pages.home.components.ShopPanel
import kotlin.collections.emptyMap
import kotlin.ranges.coerceAtMost
import androidx.compose.runtime.mutableIntStateOf
import cn.valrorio.common.services.ShopCorpInfo
import cn.valrorio.common.services.ShopInfo
import cn.valrorio.shop.pages.home.components.PrizeGifIcon

/**
 * Describes one button in the bar. iconRes and textRes go straight to painterResource and
 * stringResource, so they must point to a drawable and a string resource. enabled defaults to
 * true. When it is false, the bar still shows the button but greys it out and does not call
 * onClick.
 */
private data class MarketBottomAction(
    val iconRes: Int,
    val textRes: Int,
    val tint: Color,
    val enabled: Boolean = true,
    val onClick: () -> Unit
)

/**
 * Draws the actions left to right, in list order, inside a white panel whose top two corners are
 * rounded. An empty list still draws the panel with its vertical padding, but with no buttons. The
 * caller's modifier starts the chain, so any size or placement it sets wraps the whole styled bar.
 */
@Composable
private fun MarketBottomActionBar(
    actions: List<MarketBottomAction>,
    modifier: Modifier = Modifier
) {
    /**
     * One radius feeds all three shapes (shadow, clip and border), so changing it keeps the
     * outline, fill and shadow lined up.
     */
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
            // The click handler stays attached to disabled buttons, but the enabled check inside
            // it turns a tap into a no-op. The grey tint picked above is the only visible sign
            // that a button is disabled.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .noRippleClick(onClick = { if (action.enabled) action.onClick() }),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The icon is tinted with the same colour as the label, so a disabled action's
                // icon and text turn to color_999999 together. contentDescription is null, so
                // accessibility services rely on the label text beside it.
                Image(
                    modifier = Modifier.size(width = rpx(32), height = rpx(32)),
                    painter = painterResource(action.iconRes),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(tint)
                )
                // Fixed 10 rpx gap between the icon and the label.
                Box(modifier = Modifier.width(rpx(10)))
                // maxLines = 1 keeps every label on a single line, so all buttons stay the same
                // height. A long label is cut off rather than wrapped, because the weighted cell
                // bounds its width.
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

