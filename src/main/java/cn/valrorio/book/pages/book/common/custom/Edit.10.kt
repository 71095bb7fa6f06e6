package cn.valrorio.book.pages.book.common.custom

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

const val LABEL_MAX_LEN = 20

const val JX_NAME_MAX_LEN = 10

@Composable
private fun CustomEditFooter(
    text: String,
    bottomBarExtraHeight: Dp,
    bottomPadding: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // colorResource is composable, so it is read here and not inside the drawBehind lambda.
    val dividerColor = colorResource(R.color.color_DCDCDC)
    Row(
        modifier = modifier.fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .height(54.dp + bottomBarExtraHeight)
            .drawBehind {
                // Top border line across the full width.
                val y = 0f
                val startX = 0f
                val endX = size.width
                drawLine(
                    color = dividerColor,
                    start = Offset(startX, y),
                    end = Offset(endX, y),
                    strokeWidth = 0.5.dp.toPx(),
                )
            }
            .padding(top = 6.dp, bottom = bottomPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Bottom,
    ) {
        // The corner radius of 21dp is half the 42dp height, so both ends are fully round.
        Row(
            modifier = Modifier.fillMaxWidth(0.87f).height(42.dp).clip(RoundedCornerShape(21.dp))
                .background(colorResource(R.color.color_C40000)).clickable { onClick() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.add_item),
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                colorFilter = ColorFilter.tint(Color.White),
            )
            Spacer(modifier = Modifier.width(7.5.dp))
            Text(
                text = text,
                color = Color.White,
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun DividerLine(color: Color) {
    Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(color))
}

/**
 * Key is bookId, trimmed type, item status and the hash of the trimmed parent. The title only
 * matters through the status, so two titles with the same status share a key, and spaces around
 * type or parent do not change it.
 */
private fun customEditSortEventKey(bookId: Long, type: String, title: String, parent: String): String {
    val itemStatus = getItemStatus(type, title)
    return "sort-item.custom-edit.$bookId.${type.trim()}.$itemStatus.${parent.trim().hashCode()}"
}

/**
 * Unlike getItemStatus, "bookDetail" maps to the same two labels as the car types, and an
 * unmatched type gives "全部" rather than an empty string.
 */
private fun getFetchStatus(type: String, title: String): String {
    return when (type) {
        "car", "newCar", "daily" -> if (title == "编辑支出项目") "支出" else "收入"

        "bookDetail" -> if (title == "编辑投入事项") "支出" else "收入"

        else -> "全部"
    }
}

/**
 * Any title other than the exact expense or input title falls into the second branch. An unmatched
 * type gives an empty status, which still goes into the sort key.
 */
private fun getItemStatus(type: String, title: String): String {
    return when (type) {
        "car", "newCar", "daily" -> if (title == "编辑支出项目") "支出" else "收入"

        "bookDetail" -> if (title == "编辑投入事项") "投入" else "转出"

        "soldCost" -> "支出"
        "soldSale" -> "收入"

        else -> ""
    }
}

/**
 * Unlisted types fall back to JX_NAME_MAX_LEN, which is 10.
 */
private fun getMaxLen(type: String): Int {
    return when (type) {
        "carChannel", "customerSource", "carport", "label" -> LABEL_MAX_LEN

        "kaipiao" -> 50

        "soldGuarantee" -> 50

        else -> JX_NAME_MAX_LEN
    }
}
