package cn.valrorio.book.pages.book.customer.bids

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import coil.compose.AsyncImage

@Composable
private fun HorizontalPosterContent(
    map: Map<String, Any>,
    qrBitmap: Bitmap?,
    designScale: Float
) {
    val brandLines = brandLines(map, true)
    val remarkLines = remarkLines(map, true)
    val white = Color.White

    PosterText(customerPriceText(map, false), 420f, 232f, 832f, 24f, white, designScale)
    PosterText(customerCarTypesText(map), 420f, 300f, 832f, 24f, white, designScale)
    // One brand line sits at 368. Two lines go at 353 and 383, 30 apart around that point. An
    // empty list also takes this branch and draws two empty strings.
    if (brandLines.size == 1) {
        PosterText(brandLines[0], 420f, 368f, 832f, 24f, white, designScale)
    } else {
        PosterText(brandLines.getOrElse(0) { "" }, 420f, 353f, 832f, 24f, white, designScale)
        PosterText(brandLines.getOrElse(1) { "" }, 420f, 383f, 832f, 24f, white, designScale)
    }
    PosterText("外观：" + customerOutColorText(map), 420f, 421f, 832f, 24f, white, designScale)
    PosterText("内饰：" + customerInnerColorText(map), 420f, 451f, 832f, 24f, white, designScale)
    // The remark block does the same: one line at 505, or two lines at 495 and 530.
    if (remarkLines.size == 1) {
        PosterText(remarkLines[0], 420f, 505f, 832f, 24f, white, designScale)
    } else {
        PosterText(remarkLines.getOrElse(0) { "" }, 420f, 495f, 832f, 24f, white, designScale)
        PosterText(remarkLines.getOrElse(1) { "" }, 420f, 530f, 832f, 24f, white, designScale)
    }
    // This 114 disc at 928,167 sits behind the 104 portrait at 933,172. That leaves a 5-unit ring
    // on every side.
    Box(
        modifier = Modifier
            .offset(designDp(928f, designScale), designDp(167f, designScale))
            .size(designDp(114f, designScale))
            .clip(CircleShape)
            .background(colorResource(R.color.color_F0F0F0))
    )
    // The same portrait_bg image shows while loading, on error and when the URL is null.
    AsyncImage(
        model = getUserService().user.portraitUrl,
        contentDescription = null,
        modifier = Modifier
            .offset(designDp(933f, designScale), designDp(172f, designScale))
            .size(designDp(104f, designScale))
            .clip(CircleShape),
        placeholder = painterResource(R.drawable.portrait_bg),
        error = painterResource(R.drawable.portrait_bg),
        fallback = painterResource(R.drawable.portrait_bg),
        contentScale = ContentScale.Crop
    )
    PosterText(
        getUserService().user.nickname,
        942f,
        321f,
        250f,
        30f,
        white,
        designScale,
        fontWeight = FontWeight.Medium
    )
    PosterText("期待与您合作共赢", 912f, 352f, 320f, 20f, white, designScale)
    QrPreview(qrBitmap, 911f, 380f, 146f, 142f, 122f, designScale)
}

// Single-line text placed so that it ends at the given design y coordinate.
@Composable
private fun PosterText(
    text: String,
    x: Float,
    bottom: Float,
    width: Float,
    fontSize: Float,
    color: Color,
    designScale: Float,
    fontWeight: FontWeight = FontWeight.Normal
) {
    // The top edge is placed at bottom minus fontSize, so a line at bottom 232 with size 24 starts
    // at design y 208. No wrapping and one line with ellipsis keep long values inside the given
    // width.
    Text(
        text = text,
        modifier = Modifier
            .offset(designDp(x, designScale), designDp(bottom - fontSize, designScale))
            .width(designDp(width, designScale)),
        color = color,
        fontSize = getDisplayService().getFontSize(fontSize * designScale).sp,
        fontWeight = fontWeight,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1
    )
}

@Composable
private fun QrPreview(
    qrBitmap: Bitmap?,
    x: Float,
    y: Float,
    size: Float,
    qrSize: Float,
    innerSize: Float,
    designScale: Float
) {
    Box(
        modifier = Modifier
            .offset(designDp(x, designScale), designDp(y, designScale))
            .size(designDp(size, designScale))
            .background(colorResource(R.color.color_C4C4C4)),
        contentAlignment = Alignment.Center
    ) {
        // The 142 white square is centered in the 146 grey one, leaving a 2-unit grey border. The
        // 122 bitmap leaves 10 units of white on each side.
        Box(
            modifier = Modifier
                .size(designDp(qrSize, designScale))
                .background(colorResource(R.color.color_FFFFFF)),
            contentAlignment = Alignment.Center
        ) {
            if (qrBitmap == null) {
                // This font size is not multiplied by designScale, unlike the poster text.
                Text(
                    text = "二维码",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(10f).sp
                )
            } else {
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(designDp(innerSize, designScale))
                )
            }
        }
    }
}
