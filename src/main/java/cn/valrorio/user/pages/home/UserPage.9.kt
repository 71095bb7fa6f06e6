package cn.valrorio.user.pages.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService

@Composable
private fun LiveServiceCard(
    title: String,
    statusImage: Int,
    icon: Int,
    brush: Brush,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Clip comes before background and clickable, so the gradient and the press ripple both stay
    // inside the rounded corners. The caller's modifier comes first, so it sets the width while
    // the height stays fixed at 50dp.
    Box(
        modifier = modifier
            .height(50.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(brush)
            .clickable(
                onClick = onClick
            )
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 20.dp),
        ) {
            // Line height equals the scaled font size, keeping the title to one tight line inside
            // the 50dp card.
            Text(
                text = title,
                fontSize = getDisplayService().getFontSize(15F).sp,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                lineHeight = getDisplayService().getFontSize(15F).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // FillBounds stretches the badge to exactly 32x16dp, whatever its own aspect ratio.
            Image(
                painter = painterResource(id = statusImage),
                contentDescription = null,
                contentScale = ContentScale.FillBounds,
                modifier = Modifier
                    .padding(top = 0.5.dp)
                    .width(32.dp)
                    .height(16.dp)
            )
        }
        // Padding comes before size, so the 29dp icon sits 20dp in from the end, mirroring the
        // title's start inset.
        Image(
            painter = painterResource(id = icon),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 20.dp)
                .size(29.dp)
        )
    }
}

@Composable
private fun UserMenuCard(
    topMargin: Int,
    cardBackground: Color,
    content: @Composable () -> Unit
) {
    // Padding is applied before clip and background, so it acts as an outer margin and is never
    // painted. topMargin is taken as dp, so 10 gives 10.dp.
    Column(
        modifier = Modifier
            .padding(start = 15.dp, end = 15.dp, top = topMargin.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(5.dp))
            .background(cardBackground)
    ) {
        content()
    }
}
