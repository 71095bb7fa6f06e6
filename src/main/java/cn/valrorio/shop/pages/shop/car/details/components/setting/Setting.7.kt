package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.valrorio.shop.R
import cn.valrorio.shop.utils.safeAsyncImageModel
import coil.compose.AsyncImage

// A row with a title, a price value, an optional image and a tappable type label
// centered on top of it.
@Composable
private fun PriceTypeRow(
    title: String,
    subtitle: String,
    value: String,
    priceTypeText: String,
    priceImgUrl: String,
    onPriceClick: () -> Unit,
    onTypeClick: () -> Unit
) {

    // Fixed 50dp height shared by both layers, so the centered label lines up with the price row.
    Box(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
    ) {
        Row(
            Modifier
                .fillMaxSize()
                .clickable(onClick = onPriceClick),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingLabel(
                title = title,
                subtitle = subtitle,
                modifier = Modifier.align(Alignment.CenterVertically)
            )
            // Takes all free width, pushing the image and price to the right edge.
            Spacer(modifier = Modifier.weight(1f))

            Row(
                modifier = Modifier.padding(end = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank URL leaves out the image and its 10dp gap, so the price stays flush
                // right.
                if (priceImgUrl.isNotBlank()) {
                    // FillBounds stretches the image to exactly 36 by 22.5dp whatever its own
                    // aspect ratio.
                    AsyncImage(
                        model = priceImgUrl.safeAsyncImageModel(256, 128),
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier
                            .padding(end = 10.dp)
                            .width(36.dp)
                            .height(22.5.dp)
                    )
                }
                PriceValue(
                    value = value,
                    color = Color(0xFFC40000)
                )
            }
        }

        // Declared after the price row and raised with zIndex, so this centered label sits on top
        // of it. Taps inside its bounds go to onTypeClick, and taps anywhere else in the row go to
        // onPriceClick.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .align(Alignment.Center)
                .zIndex(1f)
                .height(50.dp)
                .clickable(onClick = onTypeClick)
                .padding(horizontal = 12.dp)
        ) {
            // Kept to one ellipsized line so a long type name cannot grow the row past 50dp.
            Text(
                text = priceTypeText,
                color = colorResource(R.color.color_000000),
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Image(
                painter = painterResource(R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 5.dp)
                    .size(13.dp)
            )
        }
    }

}
