package cn.valrorio.shop.pages.shop.share.preview.download

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * Fixed-height, single-line text button with a rounded outline, used for the small actions on the
 * download preview.
 */
@Composable
private fun PreviewDownloadSmallButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // clip comes before background and clickable so the fill and the press ripple both stay inside
    // the 4dp rounded corners. padding comes after clickable, so the 8dp side margins are also
    // clickable.
    Box(
        modifier = modifier
            .height(23.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // At 23dp high there is room for one line only, so longer labels end in an ellipsis
        // instead of wrapping.
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun PreviewDownloadCenterText(
    text: String,
    color: Color
) {
    // The fixed 260dp height keeps the message centred in the same area whatever its length.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = color,
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

@Composable
private fun PreviewDownloadProgressOverlay(
    progress: String,
    text: String
) {
    // The ARGB alpha 0x4D is about 30%, which dims the page behind the progress card without
    // hiding it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x4D333333)),
        contentAlignment = Alignment.Center
    ) {
        // The bottom padding is laid out before the size, so the centred block is 180dp tall. This
        // puts the 120x110 card 35dp above the true centre.
        Column(
            modifier = Modifier
                .padding(bottom = 70.dp)
                .width(120.dp)
                .height(110.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xE6000000)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = progress,
                color = Color.White,
                fontSize = getDisplayService().getFontSize(18f).sp,
                modifier = Modifier.padding(bottom = 12.dp)
            )
            Text(
                text = text,
                color = Color.White,
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
    }
}
