/*
 * Draws the shop home top bar as a Box of stacked layers whose height is the status bar inset plus
 * a fixed bar height. The bottom layer is a white row faded by maskOpacity that holds the shop
 * selector, which calls onOpenShops when pressed. A right-aligned preview entry is drawn only when
 * onStoreClick is non-null, and a centred change-background chip is drawn when needShowModify
 * holds. At a maskOpacity of 0.08 or less, text and arrows switch to white; needShowModify uses
 * the same threshold.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

/**
 * Height in dp of the bar below the status bar; added to the inset to get the Box height.
 */
private const val SHOP_NAV_HEIGHT = 49

@Composable
fun ShopNavBar(
    shop: Shop?,
    maskOpacity: Float,
    shopSelectorPressResetSignal: Long = 0L,
    onStoreSettingClick: (needShowModify: Boolean) -> Unit,
    onOpenShops: () -> Unit,
    onStoreClick: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    // Only used to pick the preview arrow drawable, so a dark-mode change recomposes the bar.
    val isDarkMode by displayService.isDarkMode().collectAsState()
    // getTop gives pixels, so it is converted with the current density; content rows then pad
    // their top by this value so they sit below the status bar.
    val statusBarHeightDp = with(LocalDensity.current) {
        WindowInsets.statusBars.getTop(this).toDp()
    }
    // The threshold is inclusive: 0.08 counts as masked and gives white text, while 0.09 gives the
    // color_000000 resource.
    val isMasked = maskOpacity <= 0.08f
    val textColor = if (isMasked) Color.White else colorResource(id = R.color.color_000000)

    // 导航高度：状态栏高度 + 置灰导航高度
    val totalHeight = statusBarHeightDp + SHOP_NAV_HEIGHT.dp

    // Children are stacked, not laid out side by side, so the preview row and the chip draw over
    // the selector row, and later children sit on top.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(totalHeight),
        contentAlignment = Alignment.TopStart
    ) {
        // 导航背景（置灰导航）
        Row(
            modifier = Modifier
                .matchParentSize()
                .alpha(maskOpacity)
                .background(colorResource(id = R.color.color_FFFFFF))
                .padding(start = 15.dp, top = statusBarHeightDp, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // When the signal value changes, key gives this Column a new identity, so anything
            // remembered inside it, including inside pressEffectClickable, is dropped and rebuilt;
            // passing the same value keeps it.
            key(shopSelectorPressResetSignal) {
                Column(
                    modifier = Modifier.pressEffectClickable(
                        position = PressPosition.Normal,
                        tightSides = setOf(PressSide.Left, PressSide.Right),
                    ) { onOpenShops() },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // A null shop shows "-"; a long name is cut to one line with an ellipsis
                        // at 240dp so the arrow stays visible.
                        Text(
                            text = shop?.storeName ?: "-",
                            color = textColor,
                            fontSize = displayService.getFontSize(18f).sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = displayService.getFontSize(20f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.widthIn(max = 240.dp)
                        )
                        // Tinted with textColor so it follows the same white/black switch as the
                        // name.
                        Image(
                            painter = painterResource(id = cn.valrorio.common.R.drawable.home_name_arrow),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 3.dp)
                                .size(13.dp),
                            colorFilter = ColorFilter.tint(textColor)
                        )
                    }

                    // Sits inside the clickable Column, so tapping the detail line also opens the
                    // shop list.
                    ShopHomeHeaderDetail(
                        shop = shop,
                        modifier = Modifier.widthIn(max = 255.dp)
                    )
                }
            }
        }

        // 预览店铺
        onStoreClick?.let { clickAction ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = statusBarHeightDp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                // 预览店铺
                Row(
                    modifier = Modifier
                        .height(32.dp)
                        .pressEffectClickable(
                            position = PressPosition.Right,
                            tightSides = setOf(PressSide.Left),
                            edgeContentInset = 15.dp,
                        ) { clickAction() },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This row sits outside the faded background row, so it stays fully opaque
                    // whatever maskOpacity is.
                    Text(
                        text = "预览店铺",
                        color = textColor,
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Uses the white arrow when masked or in dark mode. For example, at
                    // maskOpacity 0.5 in light mode, arrow4 is used.
                    Image(
                        painter = painterResource(id = if(isMasked || isDarkMode) R.drawable.arrow_white else R.drawable.arrow4),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .size(10.dp),
                        contentScale = ContentScale.Fit
                    )
                }


            }
        }

        // For example, maskOpacity 0.05 with a storeBg containing "store-bg" shows the chip, while
        // 0.05 with a null shop or a null storeBg does not.
        if (needShowModify(shop, maskOpacity)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = statusBarHeightDp + 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The click area is set before the padding, so the padding is inside the tappable
                // chip. The click always passes true to onStoreSettingClick.
                Text(
                    text = "更换背景图",
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0x66000000))
                        .clickable { onStoreSettingClick(true) }
                        .padding(horizontal = 8.dp, vertical = 1.dp),
                    color = Color.White,
                    fontSize = displayService.getFontSize(11f).sp
                )
            }
        }
    }
}

// 未置灰且店铺背景图为 store-bg 时显示更换背景图入口
private fun needShowModify(shop: Shop?, maskOpacity: Float): Boolean =
    maskOpacity <= 0.08f && shop?.storeBg?.contains("store-bg") == true
