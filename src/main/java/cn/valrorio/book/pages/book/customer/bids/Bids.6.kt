package cn.valrorio.book.pages.book.customer.bids

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.services.userService
import coil.compose.AsyncImage

// Poster background image, indexed by style
private val PosterBgUrls = listOf(
    "https://download.poster-assets.example/poster/puzzle/bg/bg049.png",
    "https://download.poster-assets.example/poster/puzzle/bg/bg050.png",
    "https://download.poster-assets.example/poster/puzzle/bg/bg051.png"
)

@Composable
private fun PosterPreview(item: Map<String, Any?>, bitmap: Bitmap, styleIndex: Int) {
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.toFloat()
    val contentWidthPx = if (styleIndex == 2) 1282f else 1280f
    val baseWidthPx = if (styleIndex == 2) 640f else 1707f
    val maxWidthDp = 360f
    // Keeps the preview to 90% of the screen width, but never below 300dp or above 360dp. For
    // example, a 392dp screen gives 352.8dp, and a 320dp screen is raised to 300dp.
    val previewWidth = (screenWidthDp * 0.9f).coerceIn(300f, maxWidthDp)
    // Keeps the poster's aspect ratio. Styles 0 and 1 are 1707/1280 tall, so 360dp wide gives
    // about 480dp. Style 2 is 640/1282, so 360dp wide gives about 180dp.
    val previewHeight = previewWidth * baseWidthPx / contentWidthPx
    // Converts poster design pixels to preview dp
    val scale = previewWidth / contentWidthPx
    // Style 0 uses red body text with black user and banner text. Other styles use black body text
    // with white user and banner text.
    val textColor = if (styleIndex == 0) Color(0xFFC40000) else Color.Black
    val bannerTextColor = if (styleIndex == 0) Color(0xFF000000) else Color.White
    val userTextColor = if (styleIndex == 0) Color(0xFF000000) else Color.White
    Box(
        modifier = Modifier
            .width(previewWidth.dp)
            .height(previewHeight.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        // styleIndex must be 0, 1 or 2, or this lookup throws.
        AsyncImage(
            model = PosterBgUrls[styleIndex],
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize()
        )
        // Only style 2 uses the horizontal layout; any other index is drawn as the vertical
        // poster.
        if (styleIndex == 2) {
            HorizontalPosterContent(item, bitmap, scale)
        } else {
            VerticalPosterContent(item, bitmap, scale, textColor, userTextColor, bannerTextColor, styleIndex)
        }
    }
}

@Composable
private fun VerticalPosterContent(
    item: Map<String, Any?>,
    bitmap: Bitmap,
    scale: Float,
    textColor: Color,
    userTextColor: Color,
    bannerTextColor: Color,
    styleIndex: Int
) {
    val brandLines = brandLines(item, false)
    val remarkLines = remarkLines(item, false)
    PosterText(customerPriceText(item, styleIndex == 0), 430f, 620f, 810f, 38f, textColor, scale)
    PosterText(customerCarTypesText(item), 430f, 710f, 810f, 38f, textColor, scale)
    // A single line is centred at 815, between the two-line rows at 790 and 840. An empty list
    // takes the two-line branch and draws blank text.
    if (brandLines.size == 1) {
        PosterText(brandLines[0], 430f, 815f, 810f, 38f, textColor, scale)
    } else {
        PosterText(brandLines.getOrElse(0) { "" }, 430f, 790f, 810f, 38f, textColor, scale)
        PosterText(brandLines.getOrElse(1) { "" }, 430f, 840f, 810f, 38f, textColor, scale)
    }

    PosterText(if (styleIndex == 0) customerAgeTextStyle0(item) else customerAgeTextStyle1(item), 430f, 916f, 810f, 38f, textColor, scale)
    PosterText("外观：" + customerOutColorText(item), 430f, 995f, 810f, 38f, textColor, scale)
    PosterText("内饰：" + customerInnerColorText(item), 430f, 1045f, 810f, 38f, textColor, scale)
    // Same centring rule as the brand lines, at 1135 versus 1110 and 1160.
    if (remarkLines.size == 1) {
        PosterText(remarkLines[0], 430f, 1135f, 810f, 38f, textColor, scale)
    } else {
        PosterText(remarkLines.getOrElse(0) { "" }, 430f, 1110f, 810f, 38f, textColor, scale)
        PosterText(remarkLines.getOrElse(1) { "" }, 430f, 1160f, 810f, 38f, textColor, scale)
    }

    // The grey circle is drawn first and is 5 design px larger on each side than the avatar, so it
    // shows as a ring behind it.
    Box(
        modifier = Modifier
            .offset(designDp(238f, scale), designDp(1242f, scale))
            .size(designDp(154f, scale))
            .clip(CircleShape)
            .background(colorResource(R.color.color_F0F0F0))
    )

    // A missing, failed or still-loading portrait all show the same default drawable.
    AsyncImage(
        model = userService.user.portraitUrl,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .offset(designDp(243f, scale), designDp(1247f, scale))
            .size(designDp(144f, scale))
            .clip(CircleShape),
        placeholder = painterResource(R.drawable.portrait_bg),
        error = painterResource(R.drawable.portrait_bg),
        fallback = painterResource(R.drawable.portrait_bg)
    )

    PosterText(userService.user.nickname, 416f, 1301f, 800f, 50f, userTextColor, scale, fontWeight = FontWeight.Medium)
    PosterText("期待与您合作共赢", 416f, 1357f, 600f, 36f, bannerTextColor, scale)
    PosterText("有合适的车请识别二维码", 416f, 1407f, 620f, 36f, bannerTextColor, scale)
    QrPreview(bitmap, 831f, 1215f, 226f, 222f, 202f, scale)
}
