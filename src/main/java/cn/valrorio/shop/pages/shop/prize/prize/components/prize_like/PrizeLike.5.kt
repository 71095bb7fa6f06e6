package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

@Composable
private fun PrizeLikeTimesRow(
    value: String,
    onClick: () -> Unit
) {
    // clickable sits before padding, so the whole 45dp row, including the 15dp side insets, is the
    // tap target; the value box holds no input of its own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label only the width left after the fixed 110dp box, so a long
        // label is cut with an ellipsis instead of pushing the box off the row.
        Text(
            text = "设置每个抽奖人抽奖次数",
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Row(
            modifier = Modifier
                .width(110.dp)
                .height(35.dp)
                .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Takes the box width minus the suffix and its 10dp gap; End alignment keeps the
            // number against "次/人", and an over-long value is ellipsized.
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = "次/人",
                modifier = Modifier.padding(start = 10.dp),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun PrizeLikePrizeHeader(rateText: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(65.dp))
        Text(
            text = "奖品名称",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
            maxLines = 1
        )
        // Pushes the rate group to the row's end edge.
        Spacer(modifier = Modifier.weight(1f))
        Row(
            modifier = Modifier.padding(end = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "中奖概率",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp,
                maxLines = 1
            )
            // rateText is inserted as given inside "(…%)", so "100" shows "(100%)"; a value
            // already ending in % would show two.
            Text(
                text = "($rateText%)",
                color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(14f).sp,
                maxLines = 1
            )
        }
    }
}
