package cn.valrorio.book.pages.book.attendance.attendance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.getDisplayService
import kotlin.text.toIntOrNull

@Composable
private fun AttendanceTopBar(book: Book, onBack: () -> Unit, onBookClick: () -> Unit) {
    val colorWhite = colorResource(R.color.color_FFFFFF)
    val colorBlack = colorResource(R.color.color_000000)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorWhite)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .height(44.dp)
                    .padding(horizontal = 56.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .clickable(
                        onClick = onBookClick,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Equal weighted spacers on both sides center the title and arrow together inside
                // the padded row; a long name shrinks the spacers and then ellipsizes on one line.
                Spacer(Modifier.weight(1f))
                Text(
                    text = book.bookName,
                    color = colorBlack,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Image(
                    painter = painterResource(R.drawable.book_down),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .size(12.dp)
                    ,
                    colorFilter = ColorFilter.tint(colorBlack)
                )
                Spacer(Modifier.weight(1f))
            }
            // Placed after the title row, so this back area is drawn on top of the row's left edge
            // and takes taps there; the 51.5dp width stays inside the row's 56dp horizontal
            // padding.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(51.5.dp)
                    .height(44.dp)
                    .pressEffectClickable(
                        pressPosition = PressPosition.Left,
                        padding = 7.5.dp,
                        onClick = onBack
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    text = "\ueab4",
                    size = 20f,
                    color = colorBlack,
                    fontWeight = FontWeight.Bold
                )
            }
            // Empty 44dp box on the right, keeping the end side as wide as the back side so the
            // centered title stays visually balanced.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 7.5.dp)
                    .width(44.dp)
                    .height(44.dp),
            )
        }
    }
}

/**
 * Fields are passed positionally, so their order must match the AttendanceGroupItem constructor.
 */
private fun Map<String, Any?>.toAttendanceGroupItem(): AttendanceGroupItem {
    return AttendanceGroupItem(
        firstLong("userId"),
        firstBoolean("manager"),
        firstString("role"),
    )
}

// Accepts a number, numeric string, boolean or a map holding "index" / "value".
private fun Any?.asTabIndex(): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: 0
        is Boolean -> if (this) 1 else 0
        else -> {
            // Any other value, including null, is read as a map; a non-map yields an empty map, so
            // the result falls back through "index", then "value", to whatever asInt returns for
            // null.
            val map = asMap() ?: emptyMap()
            map["index"].asInt(map["value"].asInt())
        }
    }
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" wins when present; "status" is only the fallback value used when "code" cannot be
    // read as an int.
    return this["code"].asInt(this["status"].asInt())
}

private fun Any?.unwrapData(): Any? {
    // Non-map values pass through unchanged.
    val m = asMap() ?: return this
    // A map without "data", or with a null "data", is returned whole rather than as null.
    return m["data"] ?: this
}
