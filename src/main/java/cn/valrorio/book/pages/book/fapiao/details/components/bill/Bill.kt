/*
 * Renders one bill as a tappable card: a thumbnail on the left, a title, date and status line in
 * the middle, and an icon glyph overlaid at the top-right corner. getFirstImgUrl picks the
 * thumbnail source from the bill, and an empty result makes the card show a bundled drawable
 * instead of loading anything remotely. titleText builds the bold heading from the bill's type,
 * dates and vehicle fields. Press feedback comes only from a background colour swap driven by the
 * shared interaction source.
 */
package cn.valrorio.book.pages.book.fapiao.details.components.bill

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

import coil.compose.AsyncImage

@Composable
fun FapiaoDetailBillCard(
    item: FapiaoBillInfo = FapiaoBillInfo(),
    status: String = "库存",
    onTap: () -> Unit = {},
) {
    // The same source is passed to clickable below and read here, so the pressed flag follows real
    // touches; with indication set to null there is no ripple, and the colour change is the only
    // press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val backgroundColor = colorResource(if (pressed) R.color.color_F0F0F0 else R.color.color_FFFFFF)
    val imgUrl = getFirstImgUrl(item)
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(color = backgroundColor, shape = RoundedCornerShape(12.dp))
                .clickable(interactionSource = interactionSource, indication = null, onClick = onTap)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A blank URL means neither an image nor a video field was set, so the local drawable
            // is used directly rather than handing an empty model to the loader.
            if (imgUrl.isBlank()) {
                Image(
                    painterResource(R.drawable.empty),
                    contentDescription = null,
                    modifier = Modifier
                        .width(104.dp)
                        .height(78.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Uses the same drawable as placeholder and error, so a slow or failed load looks
                // the same as the empty case.
                AsyncImage(
                    model = imgUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .width(104.dp)
                        .height(78.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    placeholder = painterResource(R.drawable.empty),
                    error = painterResource(R.drawable.empty),
                    contentScale = ContentScale.Crop
                )
            }
            // weight(1F) gives this column all width left after the fixed 104dp thumbnail, and the
            // 22dp end padding keeps the text clear of the icon drawn at the top-right.
            Column(
                modifier = Modifier
                    .weight(1F)
                    .padding(start = 12.dp, end = 22.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = titleText(item),
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(15F).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Text(
                    text = item.date,
                    modifier = Modifier.padding(top = 8.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(12F).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The status is shown verbatim after the prefix, and falls back to "库存" when the
                // caller passes none.
                Text(
                    text = "状态：$status",
                    modifier = Modifier.padding(top = 6.dp),
                    color = colorResource(R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(12F).sp
                )
            }
        }
        // Declared after the Row inside the Box, so it is drawn on top of the card at the
        // top-right corner.
        Icon(
            "\ueac3",
            13f,
            colorResource(R.color.color_8B8B8B),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 12.dp, end = 12.dp)
        )
    }
}

/**
 * Checks firstImg first, so carVideo is used only when firstImg is blank after trimming; each
 * branch appends its own x-oss-process query to the trimmed value, and the empty string returned
 * otherwise is what selects the static image.
 */
private fun getFirstImgUrl(info: FapiaoBillInfo): String {
    return when {
        info.firstImg.trim().isNotEmpty() -> "${info.firstImg.trim()}?x-oss-process=style/suoluetu"
        info.carVideo.trim().isNotEmpty() -> "${info.carVideo.trim()}?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
        else -> ""
    }
}

private fun titleText(info: FapiaoBillInfo): String {
    val firstStr = when {
        // Branches are tried in order, so a "新车" bill with a blank departureDate gets no prefix,
        // and any other bill type gets the trimmed firstLicenceDate followed by a space.
        info.billType != "新车" && info.firstLicenceDate.trim().isNotEmpty() -> "${info.firstLicenceDate.trim()} "
        info.billType == "新车" && info.departureDate.trim().isNotEmpty() -> "${info.departureDate.trim()}出厂 "
        else -> ""
    }
    // Only "卡车货车" adds the truck type; every other car type, listed or not, yields carSystem
    // untrimmed.
    val secondStr = when (info.carType) {
        "摩托车" -> {
            info.carSystem
        }

        "私家车" -> {
            info.carSystem
        }

        "卡车货车" -> {
            "${info.truckType.trim()} ${info.carSystem.trim()}"
        }

        else -> {
            info.carSystem
        }
    }
    // The final trim drops the prefix's trailing space when the second part is empty, and any
    // stray spaces from an untrimmed carSystem.
    return "$firstStr$secondStr".trim()
}
