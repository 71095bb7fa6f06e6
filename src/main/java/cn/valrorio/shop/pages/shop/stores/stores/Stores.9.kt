package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import coil.compose.AsyncImage

// Draws a store's header card: the store name, stock and sold counts, the portrait,
// and the contact buttons.
@Composable
private fun ShopHeader(
    shop: Shop?,
    stockCount: Int,
    soldCount: Int,
    onPortraitClick: () -> Unit,
    onWxClick: () -> Unit,
    onPhoneClick: () -> Unit,
    onMarketPhoneClick: () -> Unit
) {
    // 没有公司信息时，头部更矮一些
    val minHeight = if (shop?.corpName.isNullOrBlank()) 95.dp else 105.dp
    // Outer minimum stays 10dp above the card's because the card sits 10dp down from the top: 85 +
    // 10 = 95, 95 + 10 = 105.
    val headCardMinHeight = if (shop?.corpName.isNullOrBlank()) 85.dp else 95.dp

    // Portrait and buttons are drawn over the card rather than beside it, so the card's 120dp end
    // padding is what keeps the text from running under them.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight),
        contentAlignment = Alignment.TopStart
        ) {

        // ✅ 只负责文字区域
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(top = 10.dp)
                .fillMaxWidth()
                .heightIn(min = headCardMinHeight)
                .clip(
                    RoundedCornerShape(
                        topStart = 15.dp,
                        topEnd = 15.dp
                    )
                )
                .background(colorResource(R.color.color_FFFFFF))
                .padding(
                    start = 15.dp,
                    top = 14.dp,
                    end = 120.dp,
                    bottom = 8.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Called on a nullable shop, so the default name covers the not-yet-loaded case.
            AutoSizeStoreName(
                text = shop.storeNameOrDefault(),
                color = colorResource(R.color.color_000000),
                modifier = Modifier.fillMaxWidth()
            )

            // 只有 corpName 不为空时，才显示这一行
            if (!shop?.corpName.isNullOrBlank()) {
                // This optional row is the reason both minimum heights drop by 10dp when corpName
                // is blank.
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(R.drawable.qi),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                    // Reached only when corpName is non-blank, so the real name is shown here.
                    Text(
                        text = shop?.corpName ?: "",
                        modifier = Modifier.padding(start = 5.dp),
                        color = colorResource(R.color.color_606060),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                }
            }

            // 在售/已售（留在文字容器内即可）
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Any count of zero or below falls back to the "none on sale" text.
                Text(
                    text = if (stockCount > 0) "在售${stockCount}辆" else "暂无在售车辆",
                    color = colorResource(R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(12f).sp
                )

                // 市场不显示
                if (!(shop?.market ?: false)) {
                    // A null showSoldCount counts as false, as does a zero count, so the fallback
                    // text is shown instead of a sold figure.
                    Text(
                        text = if (soldCount > 0 && shop?.showSoldCount == true) "已售${soldCount}辆" else "欢迎咨询",
                        modifier = Modifier.padding(start = 10.dp),
                        color = colorResource(R.color.color_606060),
                        fontSize = getDisplayService().getFontSize(12f).sp
                    )
                }
            }

        }

        // ✅ 头像：右上角
        AsyncImage(
            model = shop?.storePortrait?.ifBlank { null },
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(y = -(5.dp))
                .padding(end = 20.dp)
                .size(55.dp)
                .border(2.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(5.dp))
                .clip(RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .clickable(onClick = onPortraitClick),
            placeholder = painterResource(R.drawable.portrait),
            error = painterResource(R.drawable.portrait),
            contentScale = ContentScale.Crop
        )

        // ✅ 三个按钮：右上角头像下面
        if (!(shop?.market ?: false)) {
            // With no shop loaded, the portrait still shows its placeholder but no contact buttons
            // are drawn.
            if (shop != null) {
                // Portrait spans y -5dp to 50dp (offset -5 plus 55dp size), so starting at 60dp
                // leaves a 10dp gap; the 25dp row ends at 85dp, inside the 95dp minimum height.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(y = 60.dp)
                        .padding(end = 20.dp)
                        .height(25.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Called only when shop is non-null and not a market.
                    RoundImageButton(drawable = R.drawable.shop_wx, onClick = onWxClick)

                    // A 12dp gap between the two buttons holding a centred 0.5dp by 14dp divider.
                    Box(
                        modifier = Modifier
                            .width(12.dp)
                            .height(25.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            modifier = Modifier
                                .width(0.5.dp)
                                .height(14.dp)
                                .background(colorResource(R.color.color_DCDCDC))
                        )
                    }

                    RoundImageButton(drawable = R.drawable.shop_call, onClick = onPhoneClick)
                }
            }

        } else if(shop?.market?:false) {
            if (shop?.market ?: false) {
                // Same 60dp offset as the button row, so market contact info occupies the slot
                // below the portrait.
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(y = 60.dp)
                        .padding(end = 20.dp) 
                        .clickable { onMarketPhoneClick() },
                    horizontalAlignment = Alignment.End,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(R.drawable.shop_call),
                            contentDescription = null,
                            modifier = Modifier.size(12.dp)
                        )
                        // A null marketPhone leaves the number blank while the column stays
                        // clickable.
                        Text(
                            text = shop?.marketPhone ?: "",
                            modifier = Modifier.padding(start = 4.dp),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(11f).sp
                        )
                    }

                    Text(
                        text = "市场监督举报电话",
                        modifier = Modifier.padding(top = 2.dp),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(11f).sp
                    )
                }
            }

        }
    }

}
