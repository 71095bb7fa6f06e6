/*
 * Draws one invoice card for a list: a top row with a type badge, the invoice number or a pending
 * label, and a formatted amount, plus an optional bill row with a thumbnail, two text lines and a
 * name. FapiaoRowItem builds the card from a FapiaoListItemInfo and passes it down to the private
 * row composables. The color, label, URL and amount helpers turn raw fields into display values.
 * Font sizes always go through getDisplayService().getFontSize. Status fields such as isInvalid,
 * originalId and redId decide colors, strike-through and an overlaid tag.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

/**
 * Both parameters have defaults, so it can be called with no arguments. The card runs onTap when
 * tapped and turns grey only while it is held down.
 */
@Composable
fun FapiaoRowItem(
    info: FapiaoListItemInfo = FapiaoListItemInfo(),
    onTap: () -> Unit = {},
) {
    // The same interaction source feeds the press state read below and the clickable modifier, so
    // the background reflects the real press on this card.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Recomposes whenever isPressed flips, switching between the two background colors.
    val backgroundColor = colorResource(
        if (isPressed) R.color.color_F0F0F0 else R.color.color_FFFFFF,
    )

    // The Box exists so a status tag can be stacked on top of the card at its center.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
    ) {
        // The ripple is turned off with indication = null, so the only press feedback is the
        // background swap computed above.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(backgroundColor)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onTap,
                ),
        ) {
            FapiaoTopRow(info)
            // The bill row appears only for a positive billId, so a billId of zero or less gives a
            // single-row card.
            if (info.bill.billId > 0) {
                FapiaoBillRow(info)
            }
        }

        // Only one tag shows at a time: isInvalid wins over a positive redId.
        if (info.isInvalid) {
            FapiaoStatusTag("已作废", colorResource(R.color.color_C4C4C4))
        } else if (info.redId > 0) {
            FapiaoStatusTag("已红冲", colorResource(R.color.color_C40000))
        }
    }
}

@Composable
private fun FapiaoTopRow(info: FapiaoListItemInfo) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 7.dp),
    ) {
        // Weight 1f lets this group take the leftover width, which keeps the amount text pinned to
        // the right edge.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f),
        ) {
            FapiaoTypeBadge(info.type)
            // A blank controlCode after trimming means no invoice number is shown yet, and the
            // else branch shows a fixed red label instead.
            if (info.controlCode.trim().isNotEmpty()) {
                // The heading adds its second part only when iNo is not blank. An empty iNo shows
                // just the first two characters, followed by an empty number text.
                Text(
                    text = "发票" + if (info.iNo.trim().isNotEmpty()) "号码" else "",
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(17f).sp,
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(end = 6.dp),
                )
                // Red for a positive originalId matches the rule in amountColor, so the number and
                // the amount share a color unless the item is invalid.
                Text(
                    text = info.iNo,
                    color = colorResource(
                        if (info.originalId > 0) R.color.color_C40000 else R.color.color_000000,
                    ),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(17f).sp,
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                Text(
                    text = "开票中",
                    color = colorResource(R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(17f).sp,
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Invalid items get a struck-through grey amount, for example 12.5 shows as ￥12.50 with a
        // line through it.
        Text(
            text = "￥${formatAmount(info.amount)}",
            color = amountColor(info),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textDecoration = if (info.isInvalid) TextDecoration.LineThrough else TextDecoration.None,
            lineHeight = getDisplayService().getFontSize(17f).sp,
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(end = 10.dp),
        )
    }
}

/**
 * Fixed 50 by 20 dp outline box. Its border and text share the color from typeColor, so both
 * change together for each type.
 */
@Composable
private fun FapiaoTypeBadge(type: Int) {
    val color = typeColor(type)
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .padding(start = 10.dp, end = 9.dp)
            .width(50.dp)
            .height(20.dp)
            .border(1.dp, color, RoundedCornerShape(3.dp)),
    ) {
        Text(
            text = typeName(type),
            color = color,
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = getDisplayService().getFontSize(14f).sp,
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Left side: thumbnail plus two grey lines. Right side: the name, shifted down one line by the
 * invisible spacer.
 */
@Composable
private fun FapiaoBillRow(info: FapiaoListItemInfo) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp, bottom = 5.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f),
        ) {
            // The start padding is applied before the size and clip in FapiaoBillImage, so it adds
            // space outside the 50 by 38 dp image.
            FapiaoBillImage(info.bill, Modifier.padding(start = 10.dp))
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp, end = 8.dp),
            ) {
                Text(
                    text = info.bill.carSystem,
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    lineHeight = getDisplayService().getFontSize(16f).sp,
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = info.bill.date,
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                    lineHeight = getDisplayService().getFontSize(15f).sp,
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }

        // Capped at 200 dp so a long name cannot push the weighted left column out of the row.
        Column(
            horizontalAlignment = Alignment.End,
            modifier = Modifier
                .widthIn(max = 200.dp)
                .padding(end = 10.dp),
        ) {
            // Invisible line that keeps this column aligned with the two-line column on the left
            Text(
                text = info.bill.carSystem,
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
                lineHeight = getDisplayService().getFontSize(16f).sp,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.alpha(0f),
            )
            // Sits on the same line as date on the left because the hidden text above takes the
            // first line's height.
            Text(
                text = info.bName,
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
                lineHeight = getDisplayService().getFontSize(16f).sp,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Falls back to the local empty drawable when there is no URL. It also shows that drawable while a
 * remote image loads or after it fails.
 */
@Composable
private fun FapiaoBillImage(
    info: FapiaoBillItemInfo,
    modifier: Modifier = Modifier,
) {
    // Never blank unless both source fields are blank, because each branch of firstImageUrl adds a
    // suffix to a non-empty string.
    val imageUrl = info.firstImageUrl()
    val imageModifier = modifier
        .width(50.dp)
        .height(38.dp)
        .clip(RoundedCornerShape(3.dp))

    if (imageUrl.isBlank()) {
        Image(
            painter = painterResource(R.drawable.empty),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = imageModifier,
        )
    } else {
        // Coil loads the URL asynchronously. Crop keeps the 50 by 38 dp frame filled whatever the
        // source aspect ratio.
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            placeholder = painterResource(R.drawable.empty),
            error = painterResource(R.drawable.empty),
            modifier = imageModifier,
        )
    }
}

/**
 * White-free fixed text color on a rounded colored pill. Horizontal padding of 8 dp and vertical
 * padding of 3 dp make the pill larger than the text.
 */
@Composable
private fun FapiaoStatusTag(text: String, backgroundColor: Color) {
    Text(
        text = text,
        color = colorResource(R.color.color_save_text),
        fontSize = getDisplayService().getFontSize(12f).sp,
        lineHeight = getDisplayService().getFontSize(14f).sp,
        softWrap = false,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .background(backgroundColor, RoundedCornerShape(3.dp))
            .padding(start = 8.dp, top = 3.dp, end = 8.dp, bottom = 3.dp),
    )
}

/**
 * The order matters: isInvalid is checked first, so an invalid item with a positive originalId is
 * still grey, not red.
 */
@Composable
private fun amountColor(info: FapiaoListItemInfo): Color {
    return colorResource(
        if (info.isInvalid) {
            R.color.color_8B8B8B
        } else if (info.originalId > 0) {
            R.color.color_C40000
        } else {
            R.color.color_000000
        },
    )
}

/**
 * Types 0 and 1 come from resources. Any other value, including negatives, falls through to a
 * hard-coded color.
 */
@Composable
private fun typeColor(type: Int): Color {
    return when (type) {
        0 -> colorResource(R.color.color_279F45)
        1 -> colorResource(R.color.color_A90000)
        else -> Color(0xFFC48B00)
    }
}

/**
 * Uses the same case split as typeColor, so a badge's label and color always belong to the same
 * branch.
 */
private fun typeName(type: Int): String {
    return when (type) {
        0 -> "收购"
        1 -> "销售"
        else -> "增值税"
    }
}

/**
 * The image takes priority over the video. A video URL is used only when firstImg is blank after
 * trimming.
 */
private fun FapiaoBillItemInfo.firstImageUrl(): String {
    val img = firstImg.trim()
    if (img.isNotEmpty()) {
        // Appends a processing query to the trimmed URL. This assumes the URL has no query of its
        // own, since it always adds with "?".
        return "$img?x-oss-process=style/suoluetu"
    }
    val video = carVideo.trim()
    if (video.isNotEmpty()) {
        // Asks the server for a still JPEG frame from the video, so AsyncImage can show it like a
        // normal image.
        return "$video?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
    }
    // The empty string tells FapiaoBillImage to skip the network load.
    return ""
}

/**
 * Always returns exactly two decimals, with comma grouping from Locale.US.
 */
private fun formatAmount(value: Double): String {
    // NaN and both infinities would otherwise format as symbols, so they are shown as "0.00".
    if (!value.isFinite()) {
        return "0.00"
    }
    // A new formatter is built on every call. Both digit limits set to 2 means 3.1 becomes "3.10"
    // and 3.456 is rounded to two places.
    val formatter = NumberFormat.getNumberInstance(Locale.US).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }
    // The sign is added by hand and the magnitude is formatted from abs. For example, -1234.5
    // gives "-" plus "1,234.50", which is "-1,234.50".
    val sign = if (value < 0) "-" else ""
    return sign + formatter.format(abs(value))
}
