package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.foundation.background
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Date filter row: the date type button, start and end date boxes separated by a dash,
// and the profit distribution button.
@Composable
private fun SoldFilterDateRow(
    dateType: String,
    startDate: String,
    endDate: String,
    onDateTypeClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onProfitClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only this button overrides color and weight; the profit button keeps SoldFilterButton's
        // defaults.
        SoldFilterButton(dateType, Modifier.padding(start = 10.dp, end = 5.dp), color1 = colorResource(R.color.color_C40000), weight = FontWeight.Bold, onClick = onDateTypeClick)
        // This row's weight(1f) takes all width left over after the two buttons, so the buttons
        // keep their natural width and only the date boxes stretch.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both date boxes carry weight 1f, so they split the middle width equally around the
            // dash.
            SoldDateBox(date = startDate, modifier = Modifier.weight(1f), onClick = onStartDateClick)
            // The dash's size goes through getDisplayService().getFontSize rather than a fixed sp
            // value.
            Text(
                modifier = Modifier.padding(horizontal = 2.5.dp),
                text = "-",
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14.0f).sp
            )
            SoldDateBox(date = endDate, modifier = Modifier.weight(1f), onClick = onEndDateClick)
        }
        SoldFilterButton("利润分配", Modifier.padding(start = 5.dp, end = 10.dp), onClick = onProfitClick)
    }
}
