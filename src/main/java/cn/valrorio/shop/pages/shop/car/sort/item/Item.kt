/*
 * Renders one sorted bill entry as a tappable list row, either on its own page built from
 * navigation params or inside a list that passes a ready SortBillItem. The page turns loosely
 * typed params (nested maps, JSONObject, JSON strings, numbers as strings) into a SortBillItem
 * through the asMap, asMapList and scalar converters at the bottom of the file. The row then
 * derives everything it shows from that item: a cover image or video snapshot, a title from bill,
 * car and truck types, a line of details chosen per car type, and a red index badge. Font sizes
 * all pass through getDisplayService().getFontSize.
 */
package cn.valrorio.shop.pages.shop.car.sort.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

import coil.compose.AsyncImage

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ShopCarSortItemPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so the bill is parsed again only when a different params map arrives, not
    // on every recomposition.
    val item = remember(params) { params.toSortBillItem() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // Only the item is passed on, so the row keeps its default no-op onTap here.
        ShopCarSortItem(
            item = item,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
fun ShopCarSortItem(
    item: SortBillItem,
    onTap: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // One interaction source is shared by the press-state reader and the clickable modifier, so
    // the background can follow the finger.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // The indication is null, so swapping to color_pressed while pressed is the only press
    // feedback the row gives.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onTap
            )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The cover has a fixed width, while the text column takes weight(1f), so long titles
            // wrap or ellipsize instead of pushing the badge off the row.
            SortItemCover(item)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = carSystemText(item),
                    color = colorResource(R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(18f).sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The info row gets an empty list for unknown car types, leaving only its 3dp top
                // padding under the title.
                SortItemInfoRow(infoParts(item))
            }
            // The badge box keeps its fixed 50x30dp size even when indexText is empty, so rows
            // stay aligned.
            Box(
                modifier = Modifier
                    .padding(end = 15.dp)
                    .size(50.dp, 30.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(colorResource(R.color.color_F0F0F0)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = indexText(item),
                    color = SortItemRed,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The half-dp divider is drawn after the content row, so it spans the full width under
        // each item.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
    }
}

@Composable
private fun SortItemCover(item: SortBillItem) {
    Box(
        modifier = Modifier
            .padding(start = 15.dp)
            .size(52.5.dp, 40.dp),
        contentAlignment = Alignment.Center
    ) {
        AsyncImage(
            model = coverImageModel(item),
            contentDescription = null,
            modifier = Modifier
                .size(52.5.dp, 40.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(R.color.color_DCDCDC)),
            contentScale = ContentScale.Crop
        )
        // The play icon is laid over the cover whenever a video exists, even when the cover itself
        // comes from carImg.
        if (item.carVideo.isNotBlank()) {
            Image(
                painter = painterResource(R.drawable.audio_play),
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

@Composable
private fun SortItemInfoRow(infoParts: List<String>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        infoParts.forEachIndexed { index, value ->
            if (index > 0) {
                Spacer(
                    modifier = Modifier
                        .padding(start = 5.dp, end = 5.dp)
                        .width(1.dp)
                        .height(12.5.dp)
                        .background(colorResource(R.color.color_F0F0F0))
                )
            }
            Text(
                text = value,
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(12f).sp,
                lineHeight = getDisplayService().getFontSize(13f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Thumbnail of the first image, else a snapshot of the video, else the empty placeholder.
private fun coverImageModel(item: SortBillItem): Any {
    // A null carImg or a null first falls through to an empty string, so the video branch is tried
    // next.
    val image = item.carImg?.first?.trim().orEmpty()
    if (image.isNotBlank()) {
        return "$image?x-oss-process=style/suoluetu"
    }
    val video = item.carVideo.trim()
    if (video.isNotBlank()) {
        return "$video?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
    }
    return R.drawable.empty
}

/**
 * Builds the title as an optional "<bill type>丨" prefix plus the system name, with the truck type
 * in front for non-private cars. Example: billType "抵押车", carType "卡车货车", truckType "牵引车",
 * carSystem "X" gives "不能过户车丨牵引车 X".
 */
private fun carSystemText(item: SortBillItem): String {
    val billType = item.billType.trim()
    // Bill type "二手车" drops the prefix entirely, so a used private car shows only carSystem.
    val prefix = if (billType == "二手车") {
        ""
    } else {
        // The bill type is renamed only for the truck case; a "抵押车" bill of any other car type
        // keeps its own label.
        val adjustedBillType = if (item.carType == "卡车货车" && billType == "抵押车") {
            "不能过户车"
        } else {
            billType
        }
        "${adjustedBillType}丨"
    }
    val suffix = if (item.carType == "私家车") {
        item.carSystem
    } else {
        "${item.truckType} ${item.carSystem}"
    }
    // The trim removes the leading space left when truckType is blank, e.g. " X" becomes "X".
    return (prefix + suffix).trim()
}

/**
 * Chooses the detail strings per carType, skipping blank fields so no empty segment or stray
 * separator appears; any other carType yields an empty list.
 */
private fun infoParts(item: SortBillItem): List<String> {
    return when (item.carType) {
        "私家车" -> {
            val parts = mutableListOf<String>()
            // The first licence date is shown only when it is non-blank and the bill type is not
            // "新车".
            if (item.firstLicenceDate.showFirstLicenceDate(item)) {
                parts.add(item.firstLicenceDate)
            }
            // Non-new cars show mileage; new cars show engine and gearbox instead.
            if (item.billType.isNotNewCar()) {
                if (item.vehicleMileage.isNotBlank()) parts.add(item.vehicleMileage)
            } else {
                // Only the first space-separated token of carMotor is kept, e.g. "1.5T 150hp"
                // becomes "1.5T".
                val motor = item.carMotor.split(" ").firstOrNull().orEmpty()
                if (motor.isNotBlank()) parts.add(motor)
                if (item.carGearbox.isNotBlank()) parts.add(item.carGearbox)
            }
            // Adds a seat count such as "7座" only when showPrivateSeat allows it.
            if (item.showPrivateSeat()) {
                parts.add("${item.zuowei}座")
            }
            parts
        }
        "卡车货车" -> {
            val parts = mutableListOf<String>()
            if (item.firstLicenceDate.showFirstLicenceDate(item)) {
                parts.add(item.firstLicenceDate)
            }
            // Truck details depend on truckType; an unlisted truckType adds nothing after the
            // licence date.
            when (item.truckType) {
                "牵引车", "载货车", "自卸车", "搅拌车", "专用车" -> {
                    if (item.vehicleMileage.isNotBlank()) parts.add(item.vehicleMileage)
                    if (item.truckActuator.isNotBlank()) parts.add(item.truckActuator)
                }
                "挂车" -> {
                    if (item.trailerType.isNotBlank()) parts.add(item.trailerType)
                    if (item.suspendType.isNotBlank()) parts.add(item.suspendType)
                    if (item.axlesNumber.isNotBlank()) parts.add(item.axlesNumber)
                }
                "面包车/轻客", "皮卡" -> {
                    if (item.vehicleMileage.isNotBlank()) parts.add(item.vehicleMileage)
                    // The seating field is added only for "面包车/轻客", not for "皮卡", although both
                    // share the mileage rule.
                    if (item.truckType == "面包车/轻客" && item.truckSeating.isNotBlank()) {
                        parts.add(item.truckSeating)
                    }
                }
            }
            parts
        }
        "摩托车" -> {
            val parts = mutableListOf<String>()
            if (item.firstLicenceDate.showFirstLicenceDate(item)) {
                parts.add(item.firstLicenceDate)
            }
            if (item.billType.isNotNewCar() && item.vehicleMileage.isNotBlank()) {
                parts.add(item.vehicleMileage)
            }
            parts
        }
        else -> emptyList()
    }
}

private fun String.isNotNewCar(): Boolean {
    return this != "新车"
}

/**
 * The receiver is the date string, but the new-car test reads item.billType, so both conditions
 * must hold.
 */
private fun String.showFirstLicenceDate(item: SortBillItem): Boolean {
    return isNotBlank() && item.billType.isNotNewCar()
}

private fun SortBillItem.showPrivateSeat(): Boolean {
    // The seat count is hidden for zero or negative values, for 5, and for 2 when carInfoType is
    // "手动". Examples: 7 shows "7座", while 2 with "自动" still shows "2座".
    return zuowei > 0 && zuowei != 5 && !(carInfoType == "手动" && zuowei == 2)
}

// The bill may be nested under "item" or "data"; otherwise the params themselves are the bill.
private fun Map<String, Any>.toSortBillItem(): SortBillItem {
    // Each candidate goes through asMap, so "item" or "data" may also be a JSONObject or a JSON
    // string.
    val source = this["item"].asMap() ?: this["data"].asMap() ?: this
    return source.toSortBillItemFromSource()
}

private fun Map<String, Any?>.toSortBillItemFromSource(): SortBillItem {
    // billId is read first because it doubles as the default for sbId when "sbId" is missing or
    // unparseable.
    val billId = this["billId"].asLong()
    return SortBillItem(
        sbId = this["sbId"].asLong(billId),
        billId = billId,
        carImg = this["carImg"].asMap()?.toImageList(),
        carVideo = this["carVideo"].asString(),
        billType = this["billType"].asString(),
        carType = this["carType"].asString(),
        truckType = this["truckType"].asString(),
        carSystem = this["carSystem"].asString(),
        firstLicenceDate = this["firstLicenceDate"].asString(),
        vehicleMileage = this["vehicleMileage"].asString(),
        carMotor = this["carMotor"].asString(),
        carGearbox = this["carGearbox"].asString(),
        zuowei = this["zuowei"].asInt(),
        carInfoType = this["carInfoType"].asString(),
        trailerType = this["trailerType"].asString(),
        suspendType = this["suspendType"].asString(),
        axlesNumber = this["axlesNumber"].asString(),
        truckSeating = this["truckSeating"].asString(),
        truckActuator = this["truckActuator"].asString(),
        index = this["index"].asInt(this["sortIndex"].asInt())
    )
}

/**
 * Image entries that are not maps are dropped by asMapList, and each missing field of an entry
 * falls back to "" or 0.
 */
private fun Map<String, Any?>.toImageList(): ImageList {
    return ImageList(
        list = this["list"].asMapList().map { item ->
            ImageItem(
                sortIndex = item["sortIndex"].asInt(),
                type = item["type"].asInt(),
                url = item["url"].asString(),
                remarks = item["remarks"].asString()
            )
        },
        first = this["first"].asString()
    )
}

/**
 * Map keys are stringified, so non-string keys are still found by name. A malformed JSON string
 * yields null instead of throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> this.toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Returns an empty list for anything that is not a list, a JSONArray or a parsable array string.
 * Inside a list, elements that cannot become maps are skipped.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> this.toMapList()
        is String -> runCatching { JSONArray(this).toMapList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * opt returns each raw element, and asMap decides which ones are usable.
 */
private fun JSONArray.toMapList(): List<Map<String, Any?>> {
    return (0 until length()).mapNotNull { index -> opt(index).asMap() }
}

/**
 * Nested JSONObject and JSONArray values are left as they are; asMap and asMapList convert them
 * later when a field is read.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { key ->
        val value = opt(key)
        when (value) {
            // JSONObject.NULL becomes a real null, so callers never see the sentinel object.
            JSONObject.NULL -> null
            else -> value
        }
    }
}

/**
 * Numbers and booleans are rendered as text, e.g. 12 becomes "12". Maps, lists and other objects
 * give the default.
 */
private fun Any?.asString(default: String = ""): String {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> default
    }
}

/**
 * Numeric strings with a fraction are truncated, e.g. "12.9" becomes 12. Booleans map to 1 or 0,
 * and anything unparseable gives the default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Parses the same way as asLong, so "3.7" becomes 3. The index field uses this with sortIndex as
 * its fallback.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

private val SortItemRed = Color(0xFFC40000)
/**
 * An index of zero or below, which is also the default when neither index nor sortIndex parses,
 * shows an empty badge.
 */
private fun indexText(item: SortBillItem) = if (item.index > 0) item.index.toString() else ""
