package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

@Composable
private fun InfoLine(
    icon: Int,
    text: String,
    top: Dp,
    maxLines: Int = 1,
    iconTopAligned: Boolean = false
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = top),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = if (iconTopAligned) Alignment.Top else Alignment.CenterVertically
    ) {
        // The 2dp offset applies only when the icon is top-aligned; a centred row needs none.
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier
                .padding(top = if (iconTopAligned) 2.dp else 0.dp)
                .size(12.dp),
            contentScale = ContentScale.Fit
        )
        // With Int.MAX_VALUE the text is never cut, so it clips; any smaller limit ends with an
        // ellipsis. weight(1f) gives the text the width left after the icon.
        Text(
            text = text,
            modifier = Modifier
                .padding(start = 6.dp)
                .weight(1f),
            color = colorResource(R.color.color_606060),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = if (maxLines == Int.MAX_VALUE) TextOverflow.Clip else TextOverflow.Ellipsis,
            maxLines = maxLines,
        )
    }
}

@Composable
private fun SectionCard(
    horizontalPadding: Dp = 15.dp,
    topPadding: Dp = 10.dp,
    bottomPadding: Dp = 10.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // Modifier order matters here: the first padding sits outside the clip and background, leaving
    // a 10dp top and 5dp bottom gap around the card, while the last padding insets the content
    // inside the rounded grey area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 5.dp)
            .clip(RoundedCornerShape(7.5.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .padding(
                start = horizontalPadding,
                end = horizontalPadding,
                top = topPadding,
                bottom = bottomPadding
            ),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}
