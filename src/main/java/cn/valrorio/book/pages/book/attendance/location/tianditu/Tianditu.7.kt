package cn.valrorio.book.pages.book.attendance.location.tianditu

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Tappable 50dp bar that shows the clock-in radius in metres. Tapping anywhere on it calls
 * onClick.
 */
@Composable
private fun TiandituAroundBar(around: Int, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(
                50.dp
            )
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(
                    0.5.dp
                )
                .background(colorResource(R.color.color_DCDCDC))
        )
        // weight(1F) gives this row the height left below the divider: 50 − 0.5 = 49.5dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1F),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The parent row centres this one at 92% width, leaving 4% margin on each side.
            Row(
                modifier = Modifier.fillMaxWidth(0.92F),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "设置打卡距离",
                    color = colorResource(R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(15F).sp,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // around is printed unchanged, so 300 reads "距离打卡地点半径300米内".
                    Text(
                        text = "距离打卡地点半径${around}米内",
                        modifier = Modifier.padding(end = 7.5.dp),
                        color = colorResource(R.color.color_333333),
                        fontSize = getDisplayService().getFontSize(14F).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End,
                        lineHeight = getDisplayService().getFontSize(18F).sp
                    )
                    Image(
                        painter = painterResource(R.drawable.arrow),
                        contentDescription = null,
                        modifier = Modifier.size(
                            width = 11.dp,
                            height = 7.dp
                        )
                    )
                }
            }
        }
    }
}

// Copies every item's location map, then replaces the item at index in modify mode or appends nextPos.
private fun buildAddressListForSave(
    list: List<TiandituAttendanceAddressItem>,
    nextPos: TiandituAttendanceAddressItem,
    modifyMode: Boolean,
    index: Int
): List<TiandituAttendanceAddressItem> {
    return list.map { it.copy(location = it.location.toMap()) }.toMutableList().apply {
        // In modify mode an index outside 0 until size adds nextPos at the end instead of
        // throwing. With 3 items and index 3, the list grows to 4.
        if (modifyMode && index >= 0 && index < size) {
            // nextPos goes through the same location.toMap() conversion as the existing items, so
            // every saved entry has the same shape.
            this[index] = nextPos.copy(location = nextPos.location.toMap())
        } else {
            this.add(nextPos.copy(location = nextPos.location.toMap()))
        }
    }
}

private fun TiandituAttendanceAddressItem.toMap(): Map<String, Any> {
    return mapOf(
        "location" to location.toMap(),
        "around" to around
    )
}

/**
 * The coordinates are written twice, under longitude/latitude and under lng/lat, with identical
 * values. Either pair of keys can be read.
 */
private fun TiandituMapLocationInfo.toRouteRecord(): Map<String, Any> {
    return mapOf(
        "title" to title,
        "address" to address,
        "longitude" to longitude,
        "latitude" to latitude,
        "lng" to longitude,
        "lat" to latitude,
        "province" to province,
        "city" to city,
        "tianditu" to tianditu.toMap()
    )
}
