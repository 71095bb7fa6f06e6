package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService

private val ClaimRed = Color(0xFFC40000)

@Composable
private fun ClaimSettlementTabs(
    currentTab: Int,
    showLink: Boolean,
    borderColor: Color,
    cardBackground: Color,
    primaryText: Color,
    onBarTap: (tab: Int) -> Unit,
) {
    // Each tab carries a fixed index, so the link tab is always 3 whether or not it is shown. If
    // currentTab is 3 while showLink is false, no tab is highlighted.
    val labels = buildList {
        add(0 to "出险查询")
        add(1 to "出险图片")
        add(2 to "PDF文件")
        if (showLink) add(3 to "出险链接")
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(cardBackground)
    ) {
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // Each tab is 88dp wide and the Row does not scroll, so four tabs need 352dp.
            labels.forEach { (index, label) ->
                Box(
                    modifier = Modifier
                        .width(88.dp)
                        .height(50.dp)
                        .clickable { onBarTap(index) },
                    contentAlignment = Alignment.BottomCenter
                ) {
                    Text(
                        label,
                        color = if (currentTab == index) ClaimRed else primaryText,
                        fontSize = getDisplayService().getFontSize(17f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        modifier = Modifier.align(Alignment.Center)
                    )
                    if (currentTab == index) {
                        // This bar sits at the bottom because of the parent's BottomCenter
                        // alignment. It is 68dp wide, leaving 10dp on each side.
                        Box(
                            modifier = Modifier
                                .width(68.dp)
                                .height(3.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(ClaimRed)
                        )
                    }
                }
            }
        }
        // The divider is drawn after the Row, so it lies over the bottom 0.5dp of the selected
        // tab's indicator.
        HorizontalDivider(Modifier.align(Alignment.BottomCenter), 0.5.dp, borderColor)
    }
}
