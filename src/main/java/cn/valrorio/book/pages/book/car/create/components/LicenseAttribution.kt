/*
 * Draws a tappable form row for picking a licence-plate region: a fixed label, an optional tip,
 * the chosen city right-aligned, an icon and a thin divider below. The caller owns the city and
 * tip, and onTap is its only way to react to a tap, so a new selection appears only when the
 * caller passes a new city back in. Text sizes and minimum heights are scaled through
 * displayService.getFontSize, and the tip colour comes from licenseAttributionTipColor.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

@Composable
fun LicenseAttribution(
    modifier: Modifier = Modifier,
    city: String = "北京",
    tip: String = "",
    isWholesale: Boolean=false,
    onTap: () -> Unit = {}
) {
    Column(
        modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // clickable comes before padding, so the whole row, padding included, responds to taps;
        // the minimum height grows with the scaled font size.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41.0f).dp)
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(onClick = onTap)
                .padding(start = 15.dp, end = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.heightIn(min = displayService.getFontSize(40.0f).dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label has its own clickable, so a tap on it is handled here instead of by
                // the row; both call the same onTap.
                Text(
                    modifier = Modifier.clickable(onClick = onTap),
                    text = "车牌归属地",
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(14.0f).sp,
                    fontWeight = FontWeight.Normal
                )

                // The default empty tip hides this text entirely.
                if (tip.isNotBlank()) {
                    Text(
                        modifier = Modifier.padding(start = 8.dp),
                        text = tip,
                        color = colorResource(licenseAttributionTipColor(city, isWholesale)),
                        fontSize = displayService.getFontSize(12.0f).sp,
                        fontWeight = FontWeight.Normal
                    )
                }
            }
            // weight(1f) takes all remaining width and TextAlign.End pushes the city to the right
            // edge. A long name is cut to one line with an ellipsis. A blank city is drawn with
            // color_A9A9A9 at normal weight, and any other city with color_000000 in bold.
            Text(
                modifier = Modifier.weight(1f),
                text = city,
                color = colorResource(if (city.isNullOrBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                fontSize = displayService.getFontSize(16.0f).sp,
                fontWeight = if (city.isNullOrBlank()) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            Icon(
                "\uEAC3",
                iconSize = 14.0f,
                iconColor = colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp)
            )
        }

        // bottomBorder
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weighted 0.5dp box forms a hairline that fills the width between the 15dp side
            // insets.
            Box(
                modifier = Modifier.weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}

// Highlights the tip in red when a wholesale entry has no city chosen yet
private fun licenseAttributionTipColor(city: String, isWholesale: Boolean): Int {
    // Both conditions must hold: a blank city with isWholesale true gives color_C40000, while the
    // default city, or any call with isWholesale false, falls through.
    if (city.isBlank() && isWholesale) {
        return R.color.color_C40000
    }
    // A tip is only shown when non-blank, so this result only matters when the row has tip text.
    return R.color.color_C4C4C4
}
