/*
 * Shows a list of vehicle bills that could not be sent because they already exist, built from
 * loosely typed navigation params. ShopCarShareErrPage parses params into ShareErrPageParams
 * through toShareErrPageParams, which accepts maps, JSONObject or JSONArray values and JSON
 * strings, and normalizes each bill with asMap, toMapList and asString. A LaunchedEffect then
 * either shows a failure toast and navigates back, or shows a success toast. Each bill is drawn by
 * ShareErrBillItem, and FloorPriceView picks between a placeholder and a full price layout.
 */
package cn.valrorio.shop.pages.shop.car.share.err

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R

import coil.compose.AsyncImage

import org.json.JSONArray
import org.json.JSONObject

private val ShareErrRed = Color(0xFFC40000)
private val ShareErrGreen = Color(0xFF279F45)

@Composable
internal fun ShopCarShareErrPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so parsing reruns only when a different map instance arrives, not on every
    // recomposition.
    val pageParams = remember(params) { params.toShareErrPageParams() }

    // Keyed on valid, so the toast fires on first composition and again only if validity changes.
    // Invalid params show the failure toast and call onBack at once; valid params show the success
    // toast and stay on the page.
    LaunchedEffect(pageParams.valid) {
        if (!pageParams.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
        } else {
            Uni.showSuccessToast("发送成功")
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "以下车源已存在",
            rightText = "确定",
            rightTextColor = colorResource(R.color.color_333333),
            rightTextFontSize = 16,
            onBackClick = { onBack() },
            onRightClick = {
                // Confirm goes back two levels
                onBack()
                onBack()
            }
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 15.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                modifier = Modifier.padding(start = 15.dp),
                text = "* 以下车辆已在店铺中，无法再次发送 *",
                color = ShareErrRed,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // weight(1f) gives the list the height left under the nav bar and notice row, so the list
        // scrolls instead of pushing content off screen.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 5.dp, end = 5.dp)
        ) {
            // Keys join carSystem, firstLicenceDate and the index, so bills with identical fields
            // still get distinct keys. For example, two bills with "X" and "2020-01" get
            // "X-2020-01-0" and "X-2020-01-1". Without the index, LazyColumn would reject the
            // duplicate key.
            itemsIndexed(
                items = pageParams.bills,
                key = { index, item -> "${item.carSystem}-${item.firstLicenceDate}-$index" }
            ) { _, bill ->
                ShareErrBillItem(bill = bill)
            }
            // A trailing spacer leaves room below the last card.
            item {
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
    }
}

@Composable
private fun ShareErrBillItem(bill: ShareErrBill) {
    // Modifier order matters here. The first bottom padding sits outside the clip and white
    // background, so it forms the gap between cards. The last padding sits inside the card and
    // insets its content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 5.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 5.dp, top = 5.dp, end = 5.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // A blank image URL falls back to the local empty drawable, so the model is either the URL
        // string or a resource id.
        AsyncImage(
            model = bill.carImgFirst.ifBlank { R.drawable.empty },
            contentDescription = null,
            modifier = Modifier
                .width(120.dp)
                .height(90.dp)
                .background(colorResource(R.color.color_DCDCDC)),
            contentScale = ContentScale.Crop
        )

        // The fixed 90dp height matches the image. SpaceBetween pins the title to the top and the
        // price row to the bottom, whatever the title's line count.
        Column(
            modifier = Modifier
                .padding(start = 10.dp, top = 2.dp)
                .height(90.dp)
                .weight(1f),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = bill.carSystem,
                color = colorResource(R.color.color_333333),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 18.sp
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This row is weighted, so the date and mileage texts shrink and ellipsize before
                // the location text on the right loses space.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = bill.firstLicenceDate + "上牌",
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 15.sp
                    )
                    Text(
                        modifier = Modifier.padding(start = 8.dp),
                        text = bill.vehicleMileage,
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 15.sp
                    )
                }

                Text(
                    modifier = Modifier.padding(end = 5.dp),
                    text = bill.location,
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 15.sp,
                    textAlign = TextAlign.End
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {
                // A blank price shows "--" before the unit instead of leaving the unit on its own.
                val priceValue = bill.externalBiddingPrice.ifBlank { "--" }
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = priceValue,
                        color = ShareErrRed,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        modifier = Modifier.padding(top = 5.dp),
                        text = "万",
                        color = ShareErrRed,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                FloorPriceView(
                    floorPrice = bill.floorPrice,
                    modifier = Modifier.padding(start = 15.dp)
                )
            }
        }
    }
}

@Composable
private fun FloorPriceView(floorPrice: String, modifier: Modifier = Modifier) {
    // A blank floor price renders a single label. The early return skips the value layout, so only
    // one of the two Rows is ever emitted.
    if (floorPrice.isBlank()) {
        Row(
            modifier = modifier.padding(top = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "底价 无",
                color = ShareErrGreen,
                fontSize = 11.sp
            )
        }
        return
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        Text(
            modifier = Modifier.padding(top = 5.dp),
            text = "底价",
            color = ShareErrGreen,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = floorPrice,
            color = ShareErrGreen,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            modifier = Modifier.padding(top = 5.dp),
            text = "万",
            color = ShareErrGreen,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * "data" is unwrapped when it is a Map, a JSONObject or a JSON object string; otherwise the
 * top-level map is used. Validity only checks that the "bills" key exists in that source, so an
 * empty or unparseable bills value still gives a valid page with no rows. If "data" parses but
 * lacks "bills", the page is invalid even when the top level has "bills".
 */
private fun Map<String, Any>.toShareErrPageParams(): ShareErrPageParams {
    val source = this["data"].asMap() ?: this
    if (!source.containsKey("bills")) {
        return ShareErrPageParams(valid = false)
    }
    return ShareErrPageParams(
        valid = true,
        bills = source["bills"].toShareErrBills()
    )
}

/**
 * Accepts a List, a JSONArray or a JSON array string. Entries that cannot become a map are
 * dropped, and any other type yields an empty list.
 */
private fun Any?.toShareErrBills(): List<ShareErrBill> {
    return when (this) {
        is List<*> -> this.mapNotNull { rawItem -> rawItem.asMap()?.toShareErrBill() }
        is JSONArray -> this.toMapList().map { it.toShareErrBill() }
        is String -> {
            val trimmed = this.trim()
            if (trimmed.isBlank()) {
                emptyList()
            } else {
                // Malformed JSON is caught and becomes an empty list rather than an exception.
                runCatching { JSONArray(trimmed).toMapList().map { it.toShareErrBill() } }
                    .getOrDefault(emptyList())
            }
        }
        else -> emptyList()
    }
}

/**
 * Missing or non-scalar fields become empty strings through asString, so every ShareErrBill field
 * is a non-null String.
 */
private fun Map<String, Any?>.toShareErrBill(): ShareErrBill {
    return ShareErrBill(
        carImgFirst = parseCarImgFirst(this["carImg"]),
        carSystem = this["carSystem"].asString(),
        firstLicenceDate = this["firstLicenceDate"].asString(),
        vehicleMileage = this["vehicleMileage"].asString(),
        location = this["location"].asString(),
        externalBiddingPrice = this["externalBiddingPrice"].asString(),
        floorPrice = this["floorPrice"].asString()
    )
}

/**
 * carImg may be a plain URL string, or an object (a map or a JSON string) whose "first" entry is
 * taken. Anything else yields "".
 */
private fun parseCarImgFirst(carImg: Any?): String {
    if (carImg is String) return carImg
    return carImg.asMap()?.get("first").asString()
}

/**
 * Map keys are stringified, so a map with non-String keys still converts. A String counts as a map
 * only if it parses as a JSON object; otherwise the result is null, never an exception.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { it.key.toString() to it.value }
        is JSONObject -> this.toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = opt(key)
        // JSONObject.NULL is turned into a Kotlin null, so callers can test for null alone.
        map[key] = if (value == JSONObject.NULL) null else value
    }
    return map
}

private fun JSONArray.toMapList(): List<Map<String, Any?>> {
    val list = mutableListOf<Map<String, Any?>>()
    for (index in 0 until length()) {
        // Array entries that are not objects (numbers, strings that are not JSON objects, nulls)
        // are skipped, so list indices can shift relative to the array.
        val map = opt(index).asMap()
        if (map != null) {
            list.add(map)
        }
    }
    return list
}

/**
 * Numbers and Booleans are rendered with toString, so a numeric price 12.5 becomes "12.5" and 10.0
 * becomes "10.0". Nested objects, arrays, null and JSONObject.NULL fall back to defaultValue.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}
