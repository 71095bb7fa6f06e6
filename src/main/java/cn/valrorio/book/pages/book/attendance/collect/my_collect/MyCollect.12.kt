package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun MyCollectListItemRow(
    type: String,
    item: StatisticsListItem,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .clickable { onClick() },
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
            ) {
            // Content spans 92% of the width, centred by the outer Box, leaving 4% on each side.
            // The divider uses the same fraction so the two line up.
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(45.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both texts take weight 1f and split the row evenly. Long values ellipsize within
                // their half instead of crowding the other.
                Text(
                    modifier = Modifier.weight(1f),
                    text = item.date,
                    color = colorResource(R.color.color_272727),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // Late arrivals and early leaves are highlighted in red
                Text(
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    text = listItemText(type, item),
                    color = if (type == "迟到" || type == "早退")
                        colorResource(R.color.color_C40000)
                    else
                        colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // Thin divider along the bottom of the row
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(0.5.dp)
                    .align(Alignment.BottomCenter)
                    .background(colorResource(R.color.color_FFFFFF))
            )

            // The approval badge appears only when approval is nonzero and the type is neither
            // "请假" nor "平均工时". These are exact string matches, so any other spelling of those
            // types still shows the badge.
            if (type != "请假" && type != "平均工时" && item.approval != 0L) {
                // Declared last in the Box, so it draws over the text and divider, centred by the
                // Box's contentAlignment.
                Image(
                    painter = painterResource(id = R.drawable.approval),
                    modifier = Modifier.size(35.dp),
                    contentDescription = null
                )
            }
        }
    }
}
