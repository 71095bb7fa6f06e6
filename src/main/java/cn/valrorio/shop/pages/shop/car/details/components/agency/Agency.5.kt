package cn.valrorio.shop.pages.shop.car.details.components.agency

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R
import cn.valrorio.shop.utils.safeAsyncImageModel
import coil.compose.AsyncImage

/**
 * Shows a book title row above an agent row made of portrait, nickname and phone; function is
 * passed through to the call button.
 */
@Composable
private fun AgencyBookInfo(
    data: AgencyFromData,
    function: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 14.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 42dp wide minus 10dp end padding leaves exactly 32dp for the end-aligned icon, and
            // 42dp matches the portrait below, so both rows line up from the shared 14dp start.
            Box(
                modifier = Modifier
                    .width(42.dp)
                    .height(20.dp)
                    .padding(
                        end = 10.dp
                    ),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.book),
                    modifier = Modifier
                        .width(32.dp)
                        .height(20.dp),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                )
            }
            // The 0.76 fraction applies to the width remaining after the icon box, and the title
            // is cut to one ellipsized line.
            Text(
                modifier = Modifier.fillMaxWidth(0.76f),
                text = data.bookName,
                fontSize = 20.sp,
                color = colorResource(id = R.color.color_000000),
                fontWeight = FontWeight.Bold,
                lineHeight = 28.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 14.dp,
                    top = 12.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Trimmed first so a URL with stray spaces still loads and a whitespace-only one
            // counts as blank in the check below.
            val processedPortraitUrl = data.portraitUrl.trim()

            // The same portrait drawable serves as placeholder, error and fallback, so the 42dp
            // circle shows that image while loading, when loading fails and when the model is
            // null.
            AsyncImage(
                // A blank URL is passed as null so the portrait fallback is shown
                model = safeAsyncImageModel(
                    if (processedPortraitUrl.isBlank()) null else processedPortraitUrl,
                    sizeW = 256,
                    sizeH = 256
                ),
                modifier = Modifier
                    .size(42.dp)
                    .clip(shape = CircleShape),
                placeholder = painterResource(id = R.drawable.portrait),
                error = painterResource(id = R.drawable.portrait),
                fallback = painterResource(id = R.drawable.portrait),
                contentDescription = null,
                contentScale = ContentScale.Crop,
            )
            // Weight takes only the width left after the portrait, so a long nickname or phone is
            // ellipsized instead of pushing the call button off screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        start = 10.dp
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = data.nickname,
                    fontSize = 14.sp,
                    color = colorResource(id = R.color.color_000000),
                    lineHeight = 18.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The fixed height keeps the phone text and call button vertically centred
                // together regardless of font padding.
                Row(
                    modifier = Modifier.height(
                        height = 27.5.dp
                    ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        modifier = Modifier.padding(
                            end = 7.5.dp
                        ),
                        text = data.phone,
                        fontSize = 14.sp,
                        color = colorResource(id = R.color.color_000000),
                        lineHeight = 18.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    CallImageButton(
                        R.drawable.call_phone_orange,
                        function
                    )
                }
            }
        }
    }
}
