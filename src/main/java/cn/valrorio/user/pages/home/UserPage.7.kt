package cn.valrorio.user.pages.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.user.R

// Draws the VIP metric card, with its icon, version or expiry text and membership-centre label.
@Composable
private fun VipMetric(info: UserInfo, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val isVip = vipStatus(info)
    val days = vipDays(info)
    val textSizeSp = getDisplayService().getFontSize(10f) // 返回 sp 字号
    // Offset takes Dp, so the sp size is converted through the current density; one line of text
    // is exactly this tall because its line height equals its font size.
    val textSpDp = with(LocalDensity.current) { textSizeSp.sp.toDp() } // 第二行的纵向偏移用 dp
    // Remembered so the same interaction source survives recomposition; with indication null,
    // tapping shows no ripple.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .height(90.dp)
            .clickable(interactionSource = source, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // 图标区（无 VIP：43dp 高的行，内部 25dp 标识；有 VIP：43dp VIP 徽标），都靠上排列
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // Both branches take 43dp of height, so the text area below starts at the same place
            // whether or not the user is VIP.
            if (isVip) {
                Box(modifier = Modifier.size(43.dp), contentAlignment = Alignment.Center) {
                    Image(
                        painter = painterResource(id = R.drawable.ucenter_vip_bg),
                        contentDescription = null,
                        modifier = Modifier.size(43.dp),
                        contentScale = ContentScale.FillBounds
                    )
                    // VIP 版本文字：居中显示，字号由显示服务换算
                    Text(
                        text = vipVersion(info),
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold,
                        color = androidx.compose.ui.graphics.Color(0xFFC59339)
                    )
                }
            } else {
                // 43dp 高的行，标识带 15dp 顶部留白并水平居中
                Row(
                    modifier = Modifier
                        .height(43.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // 15dp padding plus the 25dp icon gives a 40dp box, centred in the 43dp row,
                    // which leaves 1.5dp above the padding.
                    Image(
                        painter = painterResource(id = R.drawable.ucenter_no_vip),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(top=15.dp)
                            .size(25.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            // 文字区：顶部留白 5dp，内容顶部居中
            Box(
                modifier = Modifier.padding(top = 5.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                // The same value is used for font size and line height, so each line is exactly
                // one font size tall.
                val payTextTop = textSizeSp.sp
                // Without font padding, the rendered line matches the line height, so the second
                // line's offset lands just below the first.
                val textStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                Text(
                    text = "会员中心",
                    color = androidx.compose.ui.graphics.Color.Black,
                    fontSize = payTextTop,
                    style = textStyle,
                    lineHeight = payTextTop
                )
                // 第二行：会员剩余不超过 7 天时显示到期提示，向下偏移一行字高加 2dp
                if (days <= 7 && isVip) {
                    // Zero days shows a generic expiring notice; 1 to 7 shows the day count.
                    val secondLine = if(days==0) "即将到期" else "剩余${days}天到期"
                    Text(
                        text = secondLine,
                        modifier = Modifier.offset(y = textSpDp + 2.dp),
                        color = androidx.compose.ui.graphics.Color(0xFFC40000),
                        fontSize = payTextTop,
                        lineHeight = payTextTop,
                        style = textStyle
                    )
                }
            }
        }
    }
}
