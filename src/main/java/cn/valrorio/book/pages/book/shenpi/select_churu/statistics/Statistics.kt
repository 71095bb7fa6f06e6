/*
 * Draws a white strip holding a rounded card that shows one statistic: the number of selected
 * bills awaiting approval, with its label beneath. SelectChuruStatistics takes data.count,
 * normalises it with statText, and passes the text to the private column composable, which draws
 * the value and the label. Text sizes pass through the display service before being used as sp.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu.statistics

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

/**
 * The caller's modifier comes first in the chain, so anything it sets applies before this full
 * width, white background and padding.
 */
@Composable
fun SelectChuruStatistics(
    data: SelectChuruStatisticsData = SelectChuruStatisticsData(),
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box stacks the image under the text row, and the clip rounds the corners of both.
        // Its 59dp height matches the inner Row, so the text centres over the image.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(59.dp)
                .clip(RoundedCornerShape(7.5.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // FillBounds stretches the picture to the card's exact size and ignores its aspect
            // ratio.
            Image(
                painter = painterResource(id = R.drawable.appr_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(59.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With weight 1 the only column takes the whole row width. A count of " 3 " shows
                // "3", and "  " shows "0".
                SelectChuruStatisticsColumn(
                    value = data.count.statText(),
                    label = "已选待审批账单",
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun SelectChuruStatisticsColumn(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // One line with an ellipsis keeps a long count from wrapping past the fixed 59dp height.
        Text(
            text = value,
            color = colorResource(id = R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(17.0f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = label,
            color = colorResource(id = R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(10.0f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// Blank values are shown as "0".
private fun String.statText(): String = trim().ifEmpty { "0" }
