package cn.valrorio.discover.pages.discover.vin_error

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R

// Header bar showing the VIN centred and the points cost on the right.
@Composable
private fun HeaderBar(
    vin: String,
    sectionColor: Color,
    dangerColor: Color
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(sectionColor)
    ) {
        // The 95dp padding applies to both sides, so the VIN stays centred while keeping clear of
        // the points label at the end. A long VIN is cut to one line with an ellipsis rather than
        // running under that label.
        Text(
            text = vin,
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 95.dp),
            color = colorResource(R.color.color_333333),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 5dp end padding sits inside the 13dp size, so the coin is drawn in about 8dp and
            // the gap to the label is part of the icon's 13dp.
            Image(
                painter = painterResource(R.drawable.coin),
                contentDescription = null,
                modifier = Modifier
                    .size(13.dp)
                    .padding(end = 5.dp)
            )
            Text(
                text = "200积分",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = dangerColor
            )
        }
    }
}

/**
 * Emits two sibling elements with no container of its own, so the caller's layout decides how they
 * are stacked.
 */
@Composable
private fun FailureReason(
    failReason: String,
    dangerColor: Color,
    sectionColor: Color,
    lineColor: Color
) {
    // wrapContentHeight centres the single-line title vertically within the fixed 50dp height.
    Text(
        text = "失败原因",
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .wrapContentHeight(Alignment.CenterVertically)
            .padding(horizontal = 15.dp),
        color = dangerColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )

    // Modifier order matters here. The first padding acts as an outer margin, background and
    // border fill what is left, and the last padding insets the text by 10dp. The 2.5dp corner is
    // used for both the fill and the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, bottom = 15.dp)
            .background(sectionColor, RoundedCornerShape(2.5.dp))
            .drawHairlineBorder(lineColor, 2.5.dp)
            .padding(horizontal = 10.dp, vertical = 10.dp)
    ) {
        Text(
            text = failReason,
            color = dangerColor,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
    }
}
