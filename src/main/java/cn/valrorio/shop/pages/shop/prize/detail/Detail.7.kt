package cn.valrorio.shop.pages.shop.prize.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

/**
 * Bottom bar for the prize detail page. It shows one or two equal-width pill buttons, depending on
 * prizeType.
 */
@Composable
private fun PrizeDetailBottomBar(
    detail: PrizeDetailData,
    modifier: Modifier = Modifier,
    onShareResult: () -> Unit,
    onShare: () -> Unit
) {
    // The background comes before navigationBarsPadding, so the white fill extends behind the
    // system navigation bar while the buttons stay above it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        // The 54dp height minus 6dp vertical padding on each side leaves exactly 42dp, the height
        // of each button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(horizontal = 15.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // For prizeType 3 the winners-list button and its spacer are left out, and the
            // remaining button takes the full width.
            if (detail.prizeType != 3) {
                PrizeShareButton(
                    text = "分享中奖名单",
                    backgroundColor = colorResource(R.color.color_F68B00),
                    onClick = onShareResult,
                    modifier = Modifier.weight(1f)
                )
                Spacer(modifier = Modifier.width(15.dp))
            }
            // When status is 2 only the colour turns grey. The button stays clickable and still
            // calls onShare.
            PrizeShareButton(
                text = if (detail.prizeType == 3) "分享点赞" else "分享抽奖",
                backgroundColor = if (detail.status == 2) colorResource(R.color.color_A9A9A9) else colorResource(R.color.color_C40000),
                onClick = onShare,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun PrizeShareButton(
    text: String,
    backgroundColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // With a 21dp radius and 42dp height, the ends form full semicircles. Clipping before
    // background and clickable keeps both the fill and the touch ripple inside the rounded shape.
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(backgroundColor)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // The text is kept to one line with an ellipsis, so a long label in a half-width button
        // never changes the button's height.
        Text(
            text = text,
            color = Color.White,
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}
