package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

// A clickable wholesale price row; when isCursor is set, a red bar is drawn before the unit label.
@Composable
private fun WholesalePriceRow(
    wholesalePrice: String,
    isCursor: Boolean,
    onClick: () -> Unit,
) {

    var myPrice = wholesalePrice

    // The whole 50dp-high row is the click target, not just the price text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable {
                onClick()
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // weight(1f) makes the label group take all leftover width, which pins the price group to
        // the right edge.
        Row(
            modifier = Modifier
                .weight(1.0f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            Text(
                text = "批发一口价",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14.0f).sp
            )

            // Checks use the trimmed price, so a whitespace-only value counts as empty and still
            // shows the required hint.
            if (myPrice.trim().isEmpty()) {
                Text(
                    text = "必填项",
                    modifier = Modifier
                        .padding(start = 7.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = getDisplayService().getFontSize(10.0f).sp
                )
            }

        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Blank shows a gray normal-weight placeholder, otherwise the trimmed price in bold
            // black. The 170dp cap and single-line ellipsis keep a long price from pushing the
            // unit label off the row.
            Text(
                text = if (myPrice.trim().isEmpty()) "请输入" else myPrice.trim(),
                modifier = Modifier
                    .widthIn(max = 170.dp)
                    .padding(end = 8.dp),
                color = colorResource(if (myPrice.trim().isEmpty()) R.color.color_A9A9A9 else R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16.5f).sp,
                fontWeight = if (myPrice.trim().isEmpty()) FontWeight.Normal else FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // A 1dp by 25dp red bar between the price and the unit acts as a caret.
            if (isCursor) {
                Box(
                    modifier = Modifier
                        .padding(end = 3.dp)
                        .width(1.dp)
                        .height(25.dp)
                        .background(colorResource(R.color.color_C40000))
                )
            }

            Text(
                text = "万元",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16.5f).sp,
                fontWeight = FontWeight.Bold
            )

        }

    }

}
