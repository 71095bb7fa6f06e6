package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

// Month card selection callbacks: an empty type clears the selection.
private fun monthCardClearSelection(onSelect: (String) -> Unit) {
    onSelect("")
}

/**
 * An item whose type is empty would clear the selection instead of selecting it.
 */
private fun monthCardTypeSelected(onSelect: (String) -> Unit, item: MonthSummaryItem) {
    onSelect(item.type)
}

@Composable
private fun MyStatisticsAskOffRow(
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .height(50.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween

    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {

            Image(
                painter = painterResource(R.drawable.arrow_red2),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(15.dp)
            )

            Text(
                text = "请假",
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(R.color.color_000000),
                modifier = Modifier.padding(
                    start = 8.dp
                )
            )
        }

        Icon(
            text = "\ueac3",
            size = 11f,
            modifier = Modifier.padding(
                end = 15.dp
            ),
            color = colorResource(R.color.color_000000)
        )
    }
}
