package cn.valrorio.discover.pages.discover.battery_report.battery_report

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService

// Query notice card: shows the query rules with a clickable link to a sample,
// followed by three numbered notice lines.
private val BatteryGreen = Color(0xFF279F45)

@Composable
private fun QueryNoticeCard(
    textColor: Color,
    secondaryTextColor: Color,
    background: Color,
    modifier: Modifier = Modifier,
    onExample: () -> Unit,
) {
    // Clip comes before background so the fill follows the rounded corners; padding comes after so
    // the 15dp inset sits inside the coloured area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(background)
            .padding(start = 15.dp, end = 15.dp, top = 15.dp, bottom = 15.dp)
    ) {
        // SpaceBetween puts the title at the start and the sample link at the end; the bottom
        // padding separates the header from the notice lines.
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "* 查询须知：",
                color = textColor,
                fontSize = displayService.getFontSize(14f).sp
            )
            // The click handler is on this Row, so tapping either the underlined text or the arrow
            // calls onExample.
            Row(
                modifier = Modifier.clickable { onExample() },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "查看样例",
                    color = BatteryGreen,
                    fontSize = displayService.getFontSize(14f).sp,
                    textDecoration = TextDecoration.Underline
                )
                Text(
                    text = "›",
                    color = BatteryGreen,
                    fontSize = displayService.getFontSize(18f).sp
                )
            }
        }
        NoticeLine(
            label = "1、",
            text = "优途通为您提供新能源车电池报告查询服务，皆在帮助您提高工作效率，请合法合理使用，查询结果请参考样例。",
            color = secondaryTextColor
        )
        NoticeLine(
            label = "2、",
            text = "查询结果仅作为交易参考资料之一，请您结合实车勘验结果和试乘试驾体验，做出审慎决策。",
            color = secondaryTextColor
        )
        // Only this last line passes spacing = 0.dp; the two lines above use NoticeLine's default
        // spacing.
        NoticeLine(label = "3、", text = "如有其他疑问请联系优途通客服咨询。", color = secondaryTextColor, spacing = 0.dp)
    }
}
