package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R

// Label followed by an optional bold price difference.
@Composable
private fun PriceDiffInline(
    label: String,
    diff: String,
) {
    Row(
        modifier = Modifier.padding(end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = 13.sp,
            lineHeight = 14.sp,
        )
        // A blank diff drops the red text and its 7.5dp gap, leaving the label alone.
        if (diff.isNotBlank()) {
            Text(
                text = diff,
                modifier = Modifier.padding(start = 7.5.dp),
                color = Color(0xFFC40000),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 14.sp,
            )
        }
    }
}

@Composable
private fun BasicInfoCard(
    bill: InfoBill,
    onConfigClick: () -> Unit,
) {
    // Padding comes before clip and background, so it acts as an outer margin: the white rounded
    // card is inset 10dp at the start, top and end, with no bottom margin.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 10.dp, end = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The private flag is true only for an exact match of "私家车"; any other car type gives
        // false.
        InfoSectionTitle(
            title = "基础信息",
            isPrivate = bill.carType == "私家车",
            onClick = onConfigClick,
        )
        // heightIn comes before the vertical padding, so the 65dp minimum covers the whole grey
        // strip. The metrics then get at least 49dp inside it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp)
                .clip(RoundedCornerShape(topStart = 5.dp, topEnd = 5.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .heightIn(min = 65.dp)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each metric takes an equal third of the width. The outer two get 20dp of edge
            // padding and start or end alignment.
            TopInfoMetric(
                text = itemTextValue(bill.firstLicenceDate),
                label = "首次上牌",
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 20.dp),
            )
            TopInfoMetric(
                text = itemTextValue(bill.vehicleMileage),
                label = "表显里程",
                modifier = Modifier.weight(1f),
                horizontal = Alignment.CenterHorizontally,
            )
            TopInfoMetric(
                text = itemTextValue(energyOrEmissionValue(bill)),
                label = energyOrEmissionLabel(bill),
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 20.dp),
                horizontal = Alignment.End,
            )
        }
        BasicInfoRows(bill = bill)
    }
}
