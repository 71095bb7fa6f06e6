package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * 统计项组件（带彩色表头）
 */
@Composable
private fun StatItem(
    title: String,
    value: String,
    valueColorRes: Int,
    modifier: Modifier = Modifier,
    headerColorRes: Int = R.color.color_F0F0F0,
    headerTextColorRes: Int = R.color.color_606060
) {
    val borderColor = colorResource(R.color.color_DCDCDC)
    // The column is clipped to the same rounded shape as its border, so the header's square
    // background cannot show past the top corners.
    val bgColor = colorResource(R.color.color_FFFFFF)

    // 固定总高度 50dp（20dp 表头 + 29dp 内容）
    Column(
        modifier = modifier
            .height(50.dp)
            .clip(RoundedCornerShape(5.dp))
            .border(0.5.dp, borderColor, RoundedCornerShape(5.dp))
            .background(bgColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 表头（彩色）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .background(colorResource(headerColorRes)),
            contentAlignment = Alignment.Center
        ) {
            // The header is only 20dp tall, so the title stays on one line and is ellipsized
            // rather than wrapping and being cut off.
            Text(
                text = title,
                color = colorResource(headerTextColorRes),
                fontSize = getDisplayService().getFontSize(12.0f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // 内容
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(29.dp),
            contentAlignment = Alignment.Center
        ) {
            // The rows use 20dp + 29dp = 49dp of the 50dp column and are stacked from the top, so
            // 1dp stays empty below. Long values are kept to one ellipsized line for the same
            // reason.
            Text(
                text = value,
                color = colorResource(valueColorRes),
                fontSize = getDisplayService().getFontSize(16.0f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
