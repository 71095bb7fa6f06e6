package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Shows a title and a value on one line. The default empty taxText hides the bracketed tax part.
 */
@Composable
private fun FapiaoSelectPairText(
    title: String,
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
    taxText: String = "",
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(id = R.color.color_606060),
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(15f).sp,
            maxLines = 1
        )
        // The value has no weight. Children are measured in order, so a long value can leave the
        // tax text little or no room.
        Text(
            text = value,
            modifier = Modifier.padding(start = 5.dp),
            color = valueColor,
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // 税额文本为空时不显示括号部分
        if (taxText.isNotEmpty()) {
            Text(
                text = "(${taxText})",
                modifier = Modifier.padding(start = 3.dp),
                color = colorResource(id = R.color.color_606060),
                fontSize = getDisplayService().getFontSize(12f).sp,
                lineHeight = getDisplayService().getFontSize(14f).sp,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun FapiaoSelectSingleRow(title: String, value: String) {
    // The fixed 44dp height minus 8dp top and bottom padding leaves 28dp for the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(id = R.color.color_606060),
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(15f).sp,
            maxLines = 1
        )
        // The weight lets the value fill the rest of the row and ellipsize, while the title keeps
        // its full width.
        Text(
            text = value,
            modifier = Modifier
                .padding(start = 10.dp)
                .weight(1f),
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
    // The divider is emitted after the Row, not inside it, so it lands in the caller's layout
    // below each row.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(id = R.color.color_DCDCDC)
    )
}

@Composable
private fun FapiaoSelectMakeInfoRow(item: SelectListFapiaoItem) {
    // The label takes the leftover width through weight(1f), so the status tag stays at the right
    // edge and a long name or time is cut with an ellipsis instead of pushing the tag out.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // left
        Text(
            text = "开票人/时间：${item.getMakeName()} ${item.getMakeTime()}",
            modifier = Modifier.weight(1f),
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp,
            lineHeight = getDisplayService().getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // mid-margin
        Spacer(modifier = Modifier.width(8.dp))
        // right: 作废状态优先于红冲状态显示
        if (item.isInvalid()) {
            FapiaoSelectStatusTag("已作废", R.color.color_C4C4C4)
        } else if (item.getRedId() > 0){
            // Reached only when the item is not invalid and its red id is positive. A red id of
            // zero or below shows no tag.
            FapiaoSelectStatusTag("已红冲", R.color.color_C40000)
        }
    }
}
