package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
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
import cn.valrorio.common.services.LocationInfo
import cn.valrorio.common.services.displayService

// Copies every entry; in modify mode the entry at modifyPos is replaced, otherwise nextPos is appended.
private fun buildAddressListForSave(
    currentAddressList: List<AttendanceAddressItem>,
    nextPos: AttendanceAddressItem,
    modifyMode: Boolean,
    modifyPos: Int
): MutableList<AttendanceAddressItem> {
    // Each entry is rebuilt with location.toMap(), so the returned list holds different location
    // objects from currentAddressList.
    val data = currentAddressList
        .map { item ->
            item.copy(location = item.location.toMap())
        }
        .toMutableList()
    val item = nextPos.copy(location = nextPos.location.toMap())
    // A modifyPos outside the list, such as -1, falls back to appending instead of throwing, even
    // in modify mode.
    if (modifyMode && modifyPos in data.indices) {
        data[modifyPos] = item
    } else {
        data.add(item)
    }
    return data
}

private fun buildSearchKeyword(
    keyword: String,
    currentAdInfo: MapLocationInfo
): String {
    // For example, province "P", city "C" and keyword "K" give "PCK"; when both are blank, only
    // the keyword is used.
    val provinceCity = "${currentAdInfo.province}${currentAdInfo.city}".trim()
    return if (provinceCity.isBlank()) {
        keyword
    } else {
        "$provinceCity$keyword"
    }
}

/**
 * Title is filled from address as well.
 */
private fun LocationInfo.toMapLocationInfo(): MapLocationInfo {
    return MapLocationInfo(
        province = province,
        city = city,
        title = address,
        address = address,
        longitude = longitude,
        latitude = latitude,
        tianditu = tianditu
    )
}

/**
 * Handles two shapes: a flat map, and one with a nested "ad_info" map holding province and city.
 */
private fun Map<String, *>.toMapLocationInfo(): MapLocationInfo {
    val adInfo = this["ad_info"].asMap().orEmpty()
    if (adInfo.isEmpty()) {
        return MapLocationInfo(
            province = this.firstString("province"),
            city = this.firstString("city"),
            title = this.firstString("title"),
            address = this.firstString("address"),
            longitude = this.firstDouble("longitude", "lng"),
            latitude = this.firstDouble("latitude", "lat"),
            tianditu = this["tianditu"].asMap().orEmpty()
        )
    }
    // Coordinates from the nested "location" map are passed to firstNonZeroDouble before the
    // top-level ones.
    val location = this["location"].asMap().orEmpty()
    return MapLocationInfo(
        province = adInfo.firstString("province"),
        city = adInfo.firstString("city"),
        title = this.firstString("title"),
        address = this.firstString("address"),
        longitude = firstNonZeroDouble(
            location.firstDouble("lng", "longitude"),
            this.firstDouble("longitude", "lng")
        ),
        latitude = firstNonZeroDouble(
            location.firstDouble("lat", "latitude"),
            this.firstDouble("latitude", "lat")
        ),
        tianditu = this["tianditu"].asMap().orEmpty()
    )
}

private fun Map<String, *>.toMapLocationInfo(
    fallbackLatitude: Double,
    fallbackLongitude: Double,
    fallbackTianditu: Map<String, Any>
): MapLocationInfo {
    // Values from this map are passed to firstNonZeroDouble first, and the fallback coordinates
    // second.
    val latitude = firstNonZeroDouble(this.firstDouble("latitude", "lat"), fallbackLatitude)
    val longitude = firstNonZeroDouble(this.firstDouble("longitude", "lng"), fallbackLongitude)
    val title = this.firstString("title")
    val address = this.firstString("address")
    // A blank title takes the address, and an absent or empty "tianditu" map takes
    // fallbackTianditu.
    return MapLocationInfo(
        province = this.firstString("province"),
        city = this.firstString("city"),
        title = title.ifBlank { address },
        address = address,
        longitude = longitude,
        latitude = latitude,
        tianditu = this["tianditu"].asMap().orEmpty().ifEmpty { fallbackTianditu }
    )
}

@Composable
private fun AroundBar(
    around: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Background and click area are applied before the inset, and height comes after it, so the
    // bar is 54dp tall plus the navigation bar inset, and the tinted, tappable area covers the
    // inset as well.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .navigationBarsPadding()
            .height(54.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // Because the outer row centres it, 92% width leaves a 4% margin on each side.
        Row(
            modifier = Modifier.fillMaxWidth(0.92f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "设置打卡距离",
                color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // around is shown as a number of metres.
                Text(
                    modifier = Modifier.padding(end = 7.5.dp),
                    text = "距离打卡地点半径" + "$around" + "米内",
                    color = colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    lineHeight = displayService.getFontSize(18f).sp,
                )
                Image(
                    modifier = Modifier.size(11.dp, 7.dp),
                    painter = painterResource(id = R.drawable.arrow),
                    contentDescription = null
                )
            }
        }
    }
}
