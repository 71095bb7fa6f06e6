/*
 * Builds the like list of a prize detail page in Jetpack Compose: a thin red band, a 50.dp header
 * row with two labels, then one row for each entry in the state's displayLikeList. Each row shows
 * the item's phone, passed through parsePrizePhone, on the left and its time, passed through
 * parsePrizeTimeFull, on the right. A divider closes each row. Every font size goes through
 * getDisplayService().getFontSize, so all text follows that service's scaling.
 */
package cn.valrorio.shop.pages.shop.prize.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * The header and the rows use the same 15.dp horizontal padding and two weight(1f) columns, so
 * each label sits over its values. An empty displayLikeList leaves only the band and the header.
 */
@Composable
internal fun PrizeLikeContent(state: PrizeDetailPageState) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(colorResource(R.color.color_C40000)),
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 15.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "微信点赞人编号",
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14.0f).sp,
            )
            Text(
                text = "点赞时间",
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14.0f).sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.End,
            )
        }

        // forEach in a plain Column composes every item at once with no lazy recycling, so a list
        // of 200 likes builds 200 rows.
        state.displayLikeList.forEach { item ->
            PrizeLikeRow(item = item)
        }
    }
}

/**
 * Both texts use maxLines = 1 with an ellipsis, so a long phone or time value is cut short and the
 * row stays on one line.
 */
@Composable
private fun PrizeLikeRow(item: PrizeLikeItem) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = parsePrizePhone(item.phone),
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(14.0f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // End alignment keeps the time flush right, in line with the header's right-hand
            // label.
            Text(
                text = parsePrizeTimeFull(item.time),
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(14.0f).sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The divider follows every row, the last one included.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}
