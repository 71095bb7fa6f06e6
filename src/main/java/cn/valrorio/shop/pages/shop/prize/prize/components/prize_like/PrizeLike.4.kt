package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

// Row for choosing who may draw: a label, the current setting (bold when set) and an arrow;
// calls onClick when tapped.
@Composable
private fun PrizeLikePersonRow(personType: Int, phoneCount: Int, onClick: () -> Unit) {
    // Only 1 and 2 count as set; any other value shows the grey placeholder.
    val shouldHighlight = personType == 1 || personType == 2
    val tip = when (personType) {
        1 -> "不限"
        // phoneCount is shown only for type 2, e.g. 3 gives "已指定3人".
        2 -> "已指定${phoneCount}人"
        else -> "设置抽奖人"
    }

    // clickable comes before padding, so the whole 45dp row, including its horizontal padding, is
    // the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label all width left over after the setting and arrow, keeping
        // those at the right edge; a long label is cut with an ellipsis.
        Text(
            text = "设置抽奖人登录手机号",
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = tip,
                color = colorResource(if (shouldHighlight) R.color.color_000000 else R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = if (shouldHighlight) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            // Layout still reserves the unrotated 11x7 box, since rotate only affects drawing, so
            // the turned arrow may overflow it vertically.
            Image(
                painter = painterResource(R.drawable.arrow_black),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .width(11.dp)
                    .height(7.dp)
                    .rotate(-90f)
            )
        }
    }
}
