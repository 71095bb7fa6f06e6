package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.FormatUtil
import cn.valrorio.discover.R
import coil.compose.AsyncImage

@Composable
fun BatteryRecordCard(
    item: BatteryReportItem,
    bookId: Long,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The same interaction source is passed to clickable below with indication set to null, so a
    // press shows up only as this background color change. There is no ripple.
    val isPressed by interactionSource.collectIsPressedAsState()
    // The card is also highlighted while navigationPressed is true, even when the card itself is
    // not being touched.
    val backgroundColor = colorResource(
        if (isPressed || navigationPressed) {
            R.color.color_pressed
        } else {
            R.color.color_FFFFFF
        }
    )

    // Modifier order matters here. The first padding sits outside the background and acts as the
    // gap between cards. The padding after clickable sits inside the rounded background and the
    // touch area.
    Row(
        modifier = Modifier
            .padding(start = 15.dp, end = 15.dp, top = 10.dp)
            .fillMaxWidth()
            .background(backgroundColor, RoundedCornerShape(8.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(top = 15.dp, bottom = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        AsyncImage(
            model = item.brandLogo,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .padding(start = 15.dp, top = 5.dp)
                .size(30.dp)
        )
        // The text column takes all width left after the 30dp logo and its start padding.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The brand takes weight(1f) and ellipsizes to one line, so the status label always
            // keeps its full width at the row end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When the query failed, the brand, VIN and status labels all switch to the same
                // red so the card reads as a failure.
                Text(
                    text = item.brand,
                    modifier = Modifier.weight(1f),
                    color = if (item.hasOrder) colorResource(R.color.color_000000) else colorResource(R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = if (item.hasOrder) "查询成功" else "查询失败",
                    modifier = Modifier.padding(start = 8.dp),
                    color = if (item.hasOrder) colorResource(R.color.color_008000) else colorResource(R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(14f).sp
                )
            }
            // The VIN row uses the same weighting as the brand row, so a long VIN never pushes the
            // price or count label off screen.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 5.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.vin,
                    modifier = Modifier.weight(1f),
                    color = if (item.hasOrder) colorResource(R.color.color_454545) else colorResource(R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The right-hand label appears only for successful queries. When bookId is 0L it
                // shows the price with trailing zero fractions trimmed. Otherwise it shows
                // item.count as the remaining uses.
                if (item.hasOrder) {
                    Text(
                        text = if (bookId == 0L) {
                            "￥ ${FormatUtil.trimTrailingZeroFraction(item.price)}"
                        } else {
                            "剩余 ${item.count} 次"
                        },
                        modifier = Modifier.padding(start = 8.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(top = 10.dp, bottom = 8.dp),
                color = colorResource(R.color.color_F0F0F0)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The avatar frame is drawn only for a non-blank portrait. Without one, the
                    // name starts at the row's left edge.
                    if (!item.user.portrait.isBlank()) {
                        Box(
                            modifier = Modifier
                                .padding(end = 5.dp)
                                .size(28.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The 28dp background image sits under the 25dp circular photo, which
                            // leaves a thin ring of it visible around the avatar.
                            Image(
                                painter = painterResource(id = R.drawable.portrait_bg),
                                contentDescription = null,
                                modifier = Modifier.size(28.dp)
                            )
                            AsyncImage(
                                model = item.user.portrait,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(25.dp)
                                    .clip(CircleShape),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                    // The fixed 95dp width truncates long names, so the name cannot crowd the date
                    // on the right.
                    Text(
                        text = item.user.name,
                        modifier = Modifier.width(95.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Text(
                    text = item.date,
                    modifier = Modifier.padding(start = 8.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // Failed queries get an extra line that shows item.result as the reason.
            if (!item.hasOrder) {
                Text(
                    text = "查询失败原因：${item.result}（新查询将不再扣费）。",
                    modifier = Modifier.padding(top = 10.dp),
                    color = colorResource(R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    lineHeight = getDisplayService().getFontSize(16f).sp
                )
            }
        }
    }
}
