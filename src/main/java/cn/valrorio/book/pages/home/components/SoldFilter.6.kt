package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Date filter row: a date-type button, start and end date boxes separated by a dash,
// and a profit-distribution button, laid out in a single row.
@Composable
private fun SoldFilterDateRow(
    dateType: String,
    startDate: String,
    endDate: String,
    onDateTypeClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onProfitClick: () -> Unit,
) {
    // The 30dp buttons and date boxes are centred in this 40dp row, leaving 5dp above and below
    // each.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the end corners are rounded, since this button sits at the row's start edge. The
        // profit button below mirrors this on its start corners.
        SoldFilterButton(
            text = dateType,
            color = Color(0xFFC40000),
            fontWeight = FontWeight.Bold,
            horizontalPadding = 10.dp,
            verticalPadding = 5.dp,
            shape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
            onClick = onDateTypeClick,
        )
        // This inner row takes whatever width the two side buttons leave. Both date boxes carry
        // weight(1f), so they split that width equally around the dash.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SoldDateBox(
                text = startDate,
                modifier = Modifier.weight(1f),
                onClick = onStartDateClick,
            )
            Text(
                text = "-",
                modifier = Modifier.padding(horizontal = 2.5.dp),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
            SoldDateBox(
                text = endDate,
                modifier = Modifier.weight(1f),
                onClick = onEndDateClick,
            )
        }
        SoldFilterButton(
            text = "利润分配",
            horizontalPadding = 5.dp,
            verticalPadding = 15.dp,
            shape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp),
            onClick = onProfitClick,
        )
    }
}

@Composable
private fun SoldFilterButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.color_333333),
    fontWeight: FontWeight = FontWeight.Normal,
    horizontalPadding: Dp = 10.dp,
    verticalPadding: Dp = 15.dp,
    shape: RoundedCornerShape,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable so the fill and the press ripple both take the
    // rounded shape. Padding comes last, so it sits inside the tappable area and taps on it still
    // fire onClick.
    Box(
        modifier = modifier
            .height(30.dp)
            .clip(shape)
            .background(colorResource(R.color.color_F8F8F8))
            .clickable(onClick = onClick)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = fontWeight,
        )
    }
}

@Composable
private fun SoldDateBox(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // There is no padding here, so the width comes from the caller's modifier, which in this row
    // is a weight share.
    Box(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(colorResource(R.color.color_F8F8F8))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(14f).sp,
            textAlign = TextAlign.Center,
        )
    }
}
