/*
 * Draws the top of the shop home page: a tappable shop selector, a scope-and-role line, an
 * optional corporation row, and a stock/sold summary row that opens store settings. ShopHeader
 * weighs live counts against the Shop snapshot, ShopHomeHeaderDetail gets its text from
 * homeHeaderDetailData, and two private composables draw the divider and the corporation row.
 * Every font size goes through displayService.getFontSize before it becomes sp. Changing
 * shopSelectorPressResetSignal rebuilds the selector, and taps call onShowShops or
 * onStoreSettingClick.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

/**
 * Shows a shop's name, detail line, optional corporation and stock summary; a non-null curStocks
 * or curSolds wins over shop.stockCount or soldCount, even when it is zero.
 */
@Composable
fun ShopHeader(
    shop: Shop?,
    corpName: String,
    curStocks: Int?,
    curSolds: Int?,
    soldCount: Int,
    shopSelectorPressResetSignal: Long = 0L,
    onShowShops: () -> Unit,
    onStoreSettingClick: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // A non-null live count wins; otherwise the shop's stored count is used, which may also be
    // null.
    val stockCount = curStocks ?: shop?.stockCount
    // The "none on sale" text appears only when there is no live count and the stored count is
    // null or at most zero. With curStocks = 0 and a stored 5, the live zero still wins, so the
    // text reads as on sale 0.
    val stocksText = if (curStocks == null && (shop?.stockCount ?: 0) <= 0) {
        "暂无在售车辆"
    } else {
        "在售${stockCount ?: 0}辆"
    }
    // Shown only if the sold condition further down also holds.
    val displaySoldCount = curSolds ?: soldCount

    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // Only 80% of the width, so the selector never spans the whole header.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .padding(top = 19.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A new signal value recreates the selector and resets its press state
            key(shopSelectorPressResetSignal) {
                Column(
                    modifier = Modifier
                        .pressEffectClickable(
                            position = PressPosition.Left,
                            tightSides = setOf(PressSide.Top, PressSide.Right, PressSide.Bottom),
                            15.dp,
                            onClick = onShowShops
                        )
                        .padding(end = 5.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The name shrinks in 0.5 sp steps, from the scaled 19 sp down to the
                        // scaled 8 sp, to fit one line within 240 dp, and is clipped only if even
                        // the smallest size overflows. A null shop shows "-".
                        BasicText(
                            text = shop?.storeName ?: "-",
                            modifier = Modifier.widthIn(max = 240.dp),
                            autoSize = TextAutoSize.StepBased(
                                minFontSize = displayService.getFontSize(8f).sp,
                                maxFontSize = displayService.getFontSize(19f).sp,
                                stepSize = 0.5.sp
                            ),
                            overflow = TextOverflow.Clip,
                            maxLines = 1,
                            softWrap = false,
                            style = TextStyle(
                                fontSize = displayService.getFontSize(19f).sp,
                                fontWeight = FontWeight.Bold,
                                color = colorResource(R.color.color_000000),
                                lineHeight = displayService.getFontSize(21f).sp
                            )
                        )
                        Image(
                            painter = painterResource(cn.valrorio.common.R.drawable.home_name_arrow),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 3.dp)
                                .size(13.dp),
                            colorFilter = ColorFilter.tint(colorResource(R.color.color_272727))
                        )
                    }
                    // Sits inside the clickable column, so a tap on the detail line also calls
                    // onShowShops.
                    ShopHomeHeaderDetail(shop = shop)
                }
            }
        }

        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            // isNotBlank hides the row for an empty or whitespace-only name.
            if (corpName.isNotBlank()) {
                CorpRow(
                    corpName = corpName,
                    modifier = Modifier.padding(start = 15.dp, top = 7.5.dp)
                )
            }

            // This row always passes false to onStoreSettingClick.
            Row(
                modifier = Modifier
                    .padding(top = 7.5.dp)
                    .pressEffectClickable(
                        position = PressPosition.Left,
                        tightSides = setOf(PressSide.Right),
                        15.dp,
                        onClick = {
                            onStoreSettingClick(false)
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stocksText,
                    color = colorResource(R.color.color_606060),
                    fontSize = displayService.getFontSize(12f).sp
                )
                // Needs showSoldCount to be true and either a live sold value (zero counts) or
                // soldCount > 0. With curSolds null and soldCount 0, a non-market shop falls
                // through to the welcome text, and a market shop shows neither.
                if ((curSolds != null || soldCount > 0) && shop?.showSoldCount == true) {
                    Text(
                        text = "已售${displaySoldCount}辆",
                        color = colorResource(R.color.color_606060),
                        fontSize = displayService.getFontSize(12f).sp,
                        modifier = Modifier.padding(start = 10.dp, end = 2.5.dp)
                    )
                } else if (shop?.market != true) {
                    Text(
                        text = "欢迎咨询",
                        color = colorResource(R.color.color_606060),
                        fontSize = displayService.getFontSize(12f).sp,
                        modifier = Modifier.padding(start = 5.dp, end = 2.5.dp)
                    )
                }
                // The test is != true, so a null shop shows this icon just as a non-market shop
                // does.
                if (shop?.market != true) {
                    Icon(
                        symbol = "\uEAC3",
                        11f,
                        iconColor = colorResource(R.color.color_606060)
                    )
                }
            }
        }
    }
}

/**
 * Builds the detail line from a nullable Shop. The stored role is shifted one step: "管理员" becomes
 * "创建人", "管理者" becomes "管理员", and any other role, or a null shop, becomes "成员".
 */
fun Shop?.homeHeaderDetailData(): ShopHomeHeaderDetailData {
    val identity = when (this?.storeRole) {
        "管理员" -> "创建人"
        "管理者" -> "管理员"
        else -> "成员"
    }
    // Inside this branch `this` is known to be non-null, so markets is read without a safe call.
    return if (this?.market == true) {
        ShopHomeHeaderDetailData(
            scopeText = "市场 ${this.markets.size}家",
            identity = identity
        )
    } else {
        // A null shop or a null contactCount reads as 0 people.
        ShopHomeHeaderDetailData(
            scopeText = "店铺 ${this?.contactCount ?: 0}人",
            identity = identity
        )
    }
}

@Composable
fun ShopHomeHeaderDetail(
    shop: Shop?,
    modifier: Modifier = Modifier
) {
    // Recomputed on each recomposition; the mapping is cheap and has no state.
    val detail = shop.homeHeaderDetailData()
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = detail.scopeText,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(11f).sp,
            lineHeight = displayService.getFontSize(13f).sp,
            maxLines = 1
        )
        // Divides the scope text from the role text.
        ShopHeaderSepLine()
        Text(
            text = detail.identity,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(11f).sp,
            lineHeight = displayService.getFontSize(13f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * A 10 dp tall, 0.5 dp thick vertical divider with 4 dp of space on each side.
 */
@Composable
private fun ShopHeaderSepLine() {
    VerticalDivider(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .height(10.dp),
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

/**
 * A fixed 16 dp row with an icon and the corporation name, which is cut with an ellipsis past 225
 * dp.
 */
@Composable
private fun CorpRow(
    corpName: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.height(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.qi),
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
        Text(
            text = corpName,
            modifier = Modifier
                .padding(start = 5.dp)
                .widthIn(max = 225.dp),
            color = colorResource(R.color.color_606060),
            fontSize = displayService.getFontSize(12f).sp,
            lineHeight = displayService.getFontSize(14f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
