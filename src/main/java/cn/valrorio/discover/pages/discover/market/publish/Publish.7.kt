package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.discover.R

@Composable
private fun DateRangeRow(
    startDate: String,
    endDate: String,
    onClick: () -> Unit,
) {
    // End arrangement plus end padding keeps the chips right-aligned, 15 dp from the edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(end = 15.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both chips call the same onClick, so tapping either date triggers one handler. A blank
        // or whitespace-only date shows the placeholder instead of an empty chip.
        DateChip(text = startDate.ifBlank { "请选择" }, onClick = onClick)
        // This Box is the dash between the two dates, 10 by 1.5 dp, with 5 dp of space on each
        // side.
        Box(
            modifier = Modifier
                .padding(horizontal = 5.dp)
                .width(10.dp)
                .height(1.5.dp)
                .background(colorResource(R.color.color_333333))
        )
        DateChip(text = endDate.ifBlank { "请选择" }, onClick = onClick)
    }
}

@Composable
private fun DateChip(
    text: String,
    onClick: () -> Unit,
) {
    // Border and clickable come before padding, so the outline and the tap target both include the
    // 10/5 dp inner padding.
    Row(
        modifier = Modifier
            .border(
                0.5.dp,
                colorResource(R.color.color_DCDCDC),
                RoundedCornerShape(3.dp)
            )
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_454545),
            fontSize = 14.sp
        )
        Icon("\ueab5", 10f, colorResource(R.color.color_000000), modifier = Modifier.padding(start = 5.dp))
    }
}
