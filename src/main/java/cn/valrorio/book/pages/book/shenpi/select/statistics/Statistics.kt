/*
 * Shows a white strip holding a rounded card with two statistics side by side: the selected
 * pending-approval bill count and their total amount. Both values come from SelectStatisticsData
 * and pass through statText, so a blank value shows as "0". SelectStatisticsColumn then stacks
 * each value over its label. Font sizes go through the display service's getFontSize before
 * becoming sp.
 */
package cn.valrorio.book.pages.book.shenpi.select.statistics

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/** 已选择统计。 */
@Composable
fun SelectStatistics(
    data: SelectStatisticsData = SelectStatisticsData(),
    modifier: Modifier = Modifier,
)
{
    // The caller's modifier comes first in the chain, followed by full width, a white background
    // and padding of 10 dp horizontally and 5 dp vertically.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    )
    {
        // The card is clipped to 7.5 dp corners, so the background image is cut to that shape. Its
        // height is fixed at 59 dp whatever the font scale.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(59.dp)
                .clip(RoundedCornerShape(7.5.dp)),
            contentAlignment = Alignment.Center)
        {
            // FillBounds stretches the image to the card without keeping its aspect ratio. The
            // null description marks it as decorative.
            Image(
                painter = painterResource(R.drawable.appr_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds)
            // This Row comes after the Image in the Box, so the statistics are drawn on top of the
            // background.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(59.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Equal weights give each column half the width, so a long value is ellipsized in
                // its own half. For example, " 12 " shows as "12".
                SelectStatisticsColumn(
                    data.count.statText(),
                    "已选待审批账单",
                    Modifier.weight(1f)
                )
                SelectStatisticsColumn(
                    data.amount.statText(),
                    "已选待审批总金额(元)",
                    Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * A single statistic: its value above its label, both on one line.
 */
@Composable
private fun SelectStatisticsColumn(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
)
{
    // The modifier passed in carries the weight from the parent Row.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    )
    {
        Text(
            text = value,
            color = colorResource(R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        // The label uses a base size of 10 and the value a base size of 17, both before
        // getFontSize scaling.
        Text(
            text = label,
            color = colorResource(R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(10f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Trimmed text, or "0" when nothing is left. */
private fun String.statText(): String = trim().ifEmpty { "0" }
