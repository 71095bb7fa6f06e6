package cn.valrorio.shop.pages.shop.car.details.components.agency

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.shop.R
import cn.valrorio.shop.utils.safeAsyncImageModel
import coil.compose.AsyncImage

/**
 * Label followed by an icon-font glyph; the whole 30dp-high row, glyph included, is the tap
 * target.
 */
@Composable
private fun AgencyActionText(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .height(30.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = 16.sp
        )
        // The glyph is smaller and lighter than the label and sits 5dp after it.
        Icon(
            text = "\uEAC3",
            fontSize=13f,
            tint = colorResource(R.color.color_A9A9A9),
            modifier = Modifier.padding(start = 5.dp),
        )
    }
}

/**
 * Avatar on the left; store name, nickname and two call buttons stacked on the right. The modifier
 * applies to the outer row.
 */
@Composable
private fun AgencyShopInfo(
    data: AgencyFromData,
    onWxClick: () -> Unit,
    onPhoneClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Top alignment lines the avatar up with the store name rather than centring it against both
    // text rows.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Placeholder, error and fallback share one drawable, so loading, a failed load and a
        // missing URL look the same. Clip and border use the same 5dp shape, so the border follows
        // the rounded corners.
        AsyncImage(
            // A blank portrait URL yields no model, so the fallback image is shown
            model = safeAsyncImageModel(
                url = data.storePortrait.trim().takeIf { it.isNotBlank() },
                targetWidthPx = 256,
                targetHeightPx = 256
            ),
            contentDescription = null,
            modifier = Modifier
                .size(47.5.dp)
                .clip(RoundedCornerShape(5.dp))
                .border(2.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(5.dp)),
            placeholder = painterResource(R.drawable.portrait),
            error = painterResource(R.drawable.portrait),
            fallback = painterResource(R.drawable.portrait),
            contentScale = ContentScale.Crop
        )

        // weight(1f) limits the column to the width left after the avatar, so the one-line store
        // name ellipsizes instead of overflowing.
        Column(
            modifier = Modifier.weight(1f)
                .padding(start = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Text(
                text = data.storeName,
                color = colorResource(R.color.color_000000),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                modifier = Modifier
                    .padding(top = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = data.nickname,
                    modifier = Modifier.padding(end=7.5.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The end padding keeps a 7.5dp gap before the phone button, matching the gap
                // after the nickname.
                CallImageButton(
                    iconRes = R.drawable.call_wx,
                    onClick = onWxClick,
                    modifier = Modifier.padding(end = 7.5.dp)
                )
                CallImageButton(
                    iconRes = R.drawable.call_phone_orange,
                    onClick = onPhoneClick
                )
            }
        }
    }
}
