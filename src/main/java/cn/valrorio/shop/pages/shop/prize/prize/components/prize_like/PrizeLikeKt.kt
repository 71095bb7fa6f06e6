/*
 * Two Compose rows for a prize-like settings screen: a single-line text field and a tappable
 * end-time row. The text field is controlled, so its text comes from the item and every edit goes
 * back out through a callback. The end-time row switches its text, colour, weight and arrow icon
 * on whether the date string is empty.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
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

@Composable
private fun PrizeLikeSettingRow(item: PrizeLikeSettingItem, onValueChange: (String) -> Unit) {
    // The field shows only item.attributeValue, so typed text appears only once the caller updates
    // the item from onValueChange.
    BasicTextField(
        value = item.attributeValue,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxWidth()) {
                // Placeholder shown while no prize name has been entered
                if (item.attributeValue.isEmpty()) {
                    Text(
                        text = "设置奖品名称",
                        color = colorResource(R.color.color_C4C4C4),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // This is drawn after the placeholder in the same Box, so the editable text sits
                // on top of the hint.
                innerTextField()
            }
        },
    )
}

@Composable
internal fun PrizeLikeEndTimeRow(followDate: String, onClick: () -> Unit) {
    // An empty string counts as no date; any non-empty string is shown as it is.
    val hasDate = followDate.isNotEmpty()
    // The order matters: clickable comes before padding, so the tap target covers the padded edges
    // as well as the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the width left over, which keeps the value and arrow at
        // the end; a long label is cut with an ellipsis.
        Text(
            text = "设置本次抽奖活动结束时间",
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (hasDate) followDate else "请选择",
                color = colorResource(if (hasDate) R.color.color_C40000 else R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(13f).sp,
                fontWeight = if (hasDate) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // rotate only turns the drawing, so layout still reserves the unrotated 11dp by 7dp
            // box.
            Image(
                painterResource(if (hasDate) R.drawable.arrow_black else R.drawable.arrow),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .width(11.dp)
                    .height(7.dp)
                    .rotate(-90f),
            )
        }
    }
}
