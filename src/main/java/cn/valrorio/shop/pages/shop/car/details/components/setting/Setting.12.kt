package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R
import cn.valrorio.shop.utils.safeAsyncImageModel
import coil.compose.AsyncImage

// Owner card: portrait, name, phone and call button, followed by the owner's remark.
@Composable
private fun OwnerCard(
    bill: SettingBill,
    onPhoneClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("车主：", color = colorResource(R.color.color_000000), fontSize = 15.sp)
            // A blank or whitespace-only URL becomes null, so Coil shows the fallback portrait
            // instead of trying to load an empty address. Placeholder, error and fallback are the
            // same drawable, so the 35dp circle always shows a portrait.
            AsyncImage(
                model = safeAsyncImageModel(bill.fromPerson.portraitUrl.trim().ifBlank { null }, 256, 256),
                contentDescription = null,
                modifier = Modifier
                    .size(35.dp)
                    .clip(CircleShape),
                placeholder = painterResource(R.drawable.portrait),
                error = painterResource(R.drawable.portrait),
                fallback = painterResource(R.drawable.portrait),
                contentScale = ContentScale.Crop,
            )
            Column(
                modifier = Modifier.padding(start = 8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Blank fields show "-", and one line with ellipsis keeps a long value from
                // pushing the call button out of the row.
                Text(
                    text = bill.fromPerson.nickname.ifBlank { "-" },
                    color = colorResource(R.color.color_000000),
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = bill.fromPerson.phone.ifBlank { "-" },
                    color = colorResource(R.color.color_000000),
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The start padding comes before clickable, so only the 56x28dp image takes taps, not
            // the 8dp gap.
            Image(
                painter = painterResource(R.drawable.call_phone_orange),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .width(56.dp)
                    .height(28.dp)
                    .clickable(onClick = onPhoneClick),
            )
        }
        // Modifier order matters here. The first top padding is spacing outside the card. The clip
        // and white background come next, and the last padding sits inside the rounded white area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 15.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = buildString {
                    append("车主留言：")
                    // The remark is trimmed first, so a whitespace-only remark shows "无".
                    append(bill.agencyRemarks.trim().ifBlank { "无" })
                },
                color = colorResource(R.color.color_333333),
                fontSize = 13.sp,
                lineHeight = 15.sp,
            )
        }
    }
}
