package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import cn.valrorio.common.services.getDisplayService

/**
 * Holds no month state; the caller must pass a new monthTitle after onPre, onNext or onPick for
 * the display to change.
 */
@Composable
private fun MyCollectMonthSelector(
    monthTitle: String,
    onPre: () -> Unit,
    onNext: () -> Unit,
    onPick: () -> Unit,
) {
    // 选择月份区域
    Column(modifier = Modifier.fillMaxWidth()){
        // SpaceBetween pushes the label to the start edge and the arrow group to the end edge.
        Row(modifier = Modifier.fillMaxWidth().height(45.dp).background(colorResource(id = R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically){
            Text(
                text = "选择月份",
                modifier = Modifier.padding(start = 15.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp)
            // Same 45dp height as the outer row keeps the arrows and title centred with the label.
            Row(modifier = Modifier.height(45.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ){
                MyCollectArrowButton("\uEAB4", onPre)
                // Only the title text is the tap target for onPick, not the whole row.
                Text(
                    text = monthTitle,
                    modifier = Modifier.clickable(onClick = onPick),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                MyCollectArrowButton("\uEAC3", onNext)
            }
        }
        // 5dp strip separating the selector from the content below it.
        Box(modifier = Modifier.fillMaxWidth().height(5.dp).background(colorResource(id = R.color.color_F0F0F0)))
    }
}
