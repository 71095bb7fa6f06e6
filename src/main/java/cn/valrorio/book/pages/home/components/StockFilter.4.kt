package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// Date row: the date type button, then the start and end date boxes separated by "-".
@Composable
private fun StockFilterDateRow(
    dateType: String,
    startDate: String,
    endDate: String,
    onDateTypeClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the end-side corners are rounded (3dp), so the start side stays square.
        StockFilterButton(
            dateType, Modifier, 10.dp, 5.dp,
            RoundedCornerShape(0.dp, 3.dp, 3.dp, 0.dp), onDateTypeClick
        )
        // Takes all the width left after the date type button. The end padding keeps the end date
        // box off the row's right edge.
        Row(
            Modifier
                .weight(1f)
                .padding(end = 10.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            // Both date boxes have weight 1f, so they split the remaining width equally on either
            // side of the dash.
            StockDateBox(startDate, Modifier.weight(1f), onStartDateClick)
            Text(
                text = "-",
                modifier = Modifier.padding(horizontal = 2.5.dp),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp
            )
            StockDateBox(endDate, Modifier.weight(1f), onEndDateClick)
        }
    }

}
