package cn.valrorio.payment.pages.payment.sms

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService

private val SmsGold = Color(0xFFF6E0C7)
private val SmsWhite = Color(0xFFFFFFFF)

// Top header of the SMS recharge screen: background image, nav bar,
// remaining message count and the optional shop setting chip.
@Composable
private fun SmsHeader(
    remainingCount: Int,
    shopCount: Int,
    canSetOmit: Boolean,
    statusBarTop: Dp,
    onBack: () -> Unit,
    onRecord: () -> Unit,
    onSettingClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The nav bar row is 44.dp tall and sits below the status bar, so its full height includes the
    // inset passed in.
    val navBarHeight = 44.dp + statusBarTop
    // The area under the nav bar gets what is left of the fixed 195.dp header; with a status bar
    // inset of 30.dp that is 195 - 74 = 121.dp, and an inset larger than 151.dp clamps it to zero
    // instead of a negative height.
    val contentHeight = (195.dp - navBarHeight).coerceAtLeast(0.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(195.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn first so that it lies behind the nav bar and the count; FillBounds stretches it to
        // the header size without cropping, which can distort it on other aspect ratios.
        Image(
            painter = painterResource(cn.valrorio.payment.R.drawable.contract_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        NavBar(
            title = "短信充值",
            leftColor = Color.Transparent,
            centerColor = SmsGold,
            centerBg = SmsWhite,
            onLeftClick = onBack,
            rightContent = {
                Row(
                    modifier = Modifier
                        .clickable { onRecord() }
                        .padding(start = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The glyph is drawn transparent, so it reserves icon space in the record
                    // button without being visible.
                    Icon(
                        name = "\uEACB",
                        size = 16f,
                        color = Color.Transparent
                    )
                    Text(
                        text = "充值记录",
                        color = SmsGold,
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        lineHeight = getDisplayService().getFontSize(12.5f).sp
                    )
                }
            }
        )
        // Top padding equal to the nav bar height keeps the count block out from under the nav
        // bar, which is drawn in the same Box and would otherwise overlap it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = navBarHeight)
                .height(contentHeight),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Bottom alignment plus the 5.dp bottom padding on the small labels keeps them level
            // with the base of the much larger count text.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Bottom
            ) {
                Text(
                    text = "剩余",
                    modifier = Modifier.padding(end = 4.dp, bottom = 5.dp),
                    color = SmsGold,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    lineHeight = getDisplayService().getFontSize(17.5f).sp
                )
                // This size is used as given rather than passed through the display service, so
                // the count does not follow the font size setting the labels use.
                Text(
                    text = remainingCount.toString(),
                    modifier = Modifier.padding(horizontal = 10.dp),
                    color = SmsGold,
                    fontSize = 37.5.sp,
                    lineHeight = 37.5.sp
                )
                Text(
                    text = "条",
                    modifier = Modifier.padding(bottom = 5.dp),
                    color = SmsGold,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    lineHeight = getDisplayService().getFontSize(17.5f).sp
                )
            }
            // When the shop setting is not allowed, the chip is omitted entirely and the count
            // stays centred alone.
            if (canSetOmit) {
                // Clip comes before background and clickable so that both the fill and the touch
                // ripple follow the rounded shape.
                Row(
                    modifier = Modifier
                        .padding(top = 15.dp)
                        .height(30.dp)
                        .clip(RoundedCornerShape(22.5.dp))
                        .background(SmsGold)
                        .clickable { onSettingClick() }
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A single line with an ellipsis keeps a large shop count or large font from
                    // wrapping inside the fixed 30.dp chip.
                    Text(
                        text = "已设置" + shopCount + "个店铺可使用",
                        color = Color(0xFF272727),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Icon(
                        name = "\uEAC3",
                        size = 14f,
                        color = Color(0xFF272727),
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
            }
        }
    }
}
