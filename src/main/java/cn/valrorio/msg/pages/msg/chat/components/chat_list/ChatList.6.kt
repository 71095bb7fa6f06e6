package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.msg.R
import coil.compose.AsyncImage

// This excerpt holds the card preview composable of the chat list file, which lays out
// one car item as an image with overlays beside a column of car details and prices.
// Members used here and declared in other parts of the file:
// private fun imageUrl(row: ChatRow): String
// private fun imageUrl(data: ChatListCarData): String
// private fun carSystemText(data: ChatListCarData): String
// private fun infoList(data: ChatListCarData): List<String>
// private fun vinDisplayText(data: ChatListCarData): String
// private fun priceText(data: ChatListCarData): String

@Composable
private fun ChatCarPreviewCard(data: ChatListCarData, modifier: Modifier, cardBackground: Color) {
    // The shadow comes before the clip and uses clip = false, so it draws outside the rounded
    // card. Moving the clip ahead of the shadow would cut the shadow off. The clip after it rounds
    // the background and the content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 5.dp,
                shape = RoundedCornerShape(10.dp),
                clip = false,
                ambientColor = Color(0x1a000000),
                spotColor = Color(0x1a000000)
            )
            .clip(RoundedCornerShape(10.dp))
            .background(cardBackground)
            .padding(top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The box is 78x58dp and bottom-start aligned, so the VIN strip sits along the image's
        // bottom edge. The 2dp clip rounds the image and every overlay together.
        Box(
            modifier = Modifier
                .padding(start = 10.dp)
                .size(width = 78.dp, height = 58.dp)
                .clip(RoundedCornerShape(2.dp)),
            contentAlignment = Alignment.BottomStart
        ) {
            // Placeholder and error use the same drawable, so a failed load looks the same as one
            // still loading.
            AsyncImage(
                model = imageUrl(data),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                contentScale = ContentScale.Crop
            )
            // The dark play overlay appears only when the video field holds non-whitespace text.
            if (data.carVideo.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x33000000)),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(R.drawable.audio_play),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
            // The VIN strip is left out entirely when the display text is blank.
            vinDisplayText(data).takeIf { it.isNotBlank() }?.let {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(14.dp)
                        .background(Color(0xff606060)),
                    contentAlignment = Alignment.Center
                ) {
                    // Font padding is off and the line height equals the font size so the 8-size
                    // text fits inside the 14dp strip without being cut off vertically.
                    Text(
                        text = it,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 3.dp),
                        color = Color.White,
                        fontSize = getDisplayService().getFontSize(8f).sp,
                        lineHeight = getDisplayService().getFontSize(8f).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        style = TextStyle(
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            }
        }
        // The 58dp height matches the image box so both sides line up. The weight gives this
        // column all the width left after the image.
        Column(
            modifier = Modifier
                .padding(start = 10.dp, end = 10.dp)
                .weight(1f)
                .height(58.dp)
        ) {
            Text(
                text = carSystemText(data),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 17.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
            Row(
                modifier = Modifier
                    .padding(top = 5.dp)
                    .height(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // At most three entries are shown. A separator goes only before entries after the
                // first, so n entries give n - 1 bars. An empty list leaves an empty 16dp row.
                val infoList = infoList(data).take(3)
                infoList.forEachIndexed { index, text ->
                    if (index > 0) {
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 5.dp)
                                .width(1.dp)
                                .height(11.dp)
                                .align(Alignment.CenterVertically)
                                .background(colorResource(R.color.color_DCDCDC))
                        )
                    }
                    // Each entry is capped at 82dp and ellipsized, so three entries plus two
                    // 11dp-wide separator slots stay within 268dp.
                    Text(
                        text = text,
                        modifier = Modifier
                            .widthIn(max = 82.dp)
                            .align(Alignment.CenterVertically),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        lineHeight = getDisplayService().getFontSize(14f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                }
            }
            // Bottom alignment keeps the label, the price and the suffix on a common bottom edge
            // despite their different font sizes.
            Row(
                modifier = Modifier.padding(top = 1.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                Text(
                    text = "一口价",
                    modifier = Modifier.padding(end = 5.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(12f).sp
                )
                Text(
                    text = priceText(data),
                    color = Color(0xffc40000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                // The "万" unit suffix is dropped only when the price text exactly equals "面议". Any
                // other text, including an empty one, still gets the suffix.
                if (priceText(data) != "面议") {
                    Text(
                        text = "万",
                        modifier = Modifier.padding(start = 1.dp),
                        color = Color(0xffc40000),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
