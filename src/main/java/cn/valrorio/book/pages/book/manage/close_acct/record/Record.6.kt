package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * Date filter button with a fixed 34dp height. The date never wraps and is cut with an ellipsis,
 * so the arrow stays on the same line. The caller's modifier comes first in the chain, then the
 * height, white rounded background, border and click handler.
 */
@Composable
private fun DateFilterButton(
    text: String,      // 左侧显示的日期文本
    textColor: Color,  // 日期文本颜色
    lineColor: Color,  // 按钮边框颜色
    onClick: () -> Unit, // 点击回调
    modifier: Modifier = Modifier // 外部修饰符
) {
    // 按钮容器：背景 + 边框 + 点击事件
    BoxWithConstraints(
        modifier = modifier.height(34.dp)
            .background(
                shape = RoundedCornerShape(4.dp),
                color = colorResource(R.color.color_FFFFFF)
            )
            .border(0.5.dp, lineColor, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center // 内容居中
    ) {
        // 响应式适配参数：宽度不足或日期未选时使用紧凑样式
        val shouldSmall = maxWidth < 112.dp || text == "----/--/--"
        // Compact mode trims 2dp from each side; at 100dp wide the row gets 92dp instead of 88dp.
        val horizontalPadding = if (shouldSmall) 4.dp else 6.dp
        // The arrow stays 10dp in both modes; only the gap before it shrinks.
        val arrowSize = 10.dp
        // The placeholder always uses 11, even on a wide button. Other text uses 12 in compact
        // mode and 13 otherwise, before passing through displayService.getFontSize.
        val textSize = if (text == "----/--/--") 11f else if (shouldSmall) 12f else 13f
        val arrowGap = if (shouldSmall) 3.dp else 5.dp

        // 内容行：日期文本 + 小三角
        Row(
            modifier = Modifier.padding(horizontal = horizontalPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 日期文本（单行，带省略号，避免换行）
            Text(
                text = text,
                color = textColor,
                fontSize = displayService.getFontSize(textSize).sp,
                textAlign = TextAlign.Center,

                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )

            // 小三角图标
            Image(
                painter = painterResource(id = R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier.padding(start = arrowGap).size(arrowSize)
            )
        }
    }
}
