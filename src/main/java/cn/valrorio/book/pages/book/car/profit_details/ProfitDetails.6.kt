package cn.valrorio.book.pages.book.car.profit_details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * 账本成员标题行：成员、付款统计、收款统计
 */
@Composable
private fun ProfitDetailsMemberHeader() {
    // SpaceBetween pins the member label to the start and the pair of headings to the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(
                colorResource(R.color.color_FFFFFF)
            )
            .padding(start = 10.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Line height equals font size, which keeps extra leading out of the 40dp-high row.
        Text(
            text = "账本成员",
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = displayService.getFontSize(15f).sp
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both headings get the same fixed 120dp width and end alignment, so each one's right
            // edge sits at a set offset from the row's end whatever its text length.
            Text(
                text = "付款统计",
                modifier = Modifier.width(120.dp),
                color = colorResource(R.color.color_272727),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = displayService.getFontSize(14f).sp
            )
            Text(
                text = "收款统计",
                modifier = Modifier.width(120.dp),
                color = colorResource(R.color.color_272727),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = displayService.getFontSize(14f).sp
            )
        }
    }
    // The divider is a sibling of the Row, not a child of it, so it only appears beneath the
    // header when the caller lays this out in a vertical container.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}
