/*
 * Renders a chat-list card for a car listing built from loosely typed data. The page entry unwraps
 * params into a source map, toCarData turns that map into a CarData, and ChatCarCard lays out a
 * cover beside a text column. The cover holds the image, an optional video overlay and a masked
 * VIN. The text column holds a title, an info row and a price. Each displayed string comes from a
 * helper that picks the first non-blank field in a fixed order, so missing fields fall back
 * instead of failing. The asMap, asString and asFloat helpers accept Maps, JSONObjects or JSON
 * text and turn anything else into defaults.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list.car

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.msg.R
import coil.compose.AsyncImage
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun MsgChatComponentsChatListCarPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // A data entry that is a Map, a JSONObject or JSON text replaces params; otherwise params
    // itself is the source. Keying remember on params means parsing reruns only when the map
    // changes.
    val source = remember(params) { params["data"].asMap() ?: params }
    // The ?: chain falls through only on null. An item key holding something that is not map-like
    // yields a CarData built with no arguments, and car is never tried.
    val item = remember(source) { toCarData(source["item"] ?: source["car"] ?: source) }
    // Accepts a number or numeric text. For example "16" gives 16.dp, while an absent or
    // unparseable value gives 10.dp.
    val contentRightPadding = remember(source) { source["contentRightPadding"].asFloat(DEFAULT_CONTENT_RIGHT_PADDING).dp }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(15.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        ChatCarCard(item = item, contentRightPadding = contentRightPadding)
    }
}

@Composable
fun ChatCarCard(
    item: CarData,
    modifier: Modifier = Modifier,
    contentRightPadding: Dp = DEFAULT_CONTENT_RIGHT_PADDING.dp,
    onCardClick: () -> Unit = {}
) {
    val shape = RoundedCornerShape(10.dp)
    // The same interaction source feeds clickable and the pressed-state read, so the background
    // switches to color_pressed while a touch is held. With indication = null there is no ripple,
    // so that colour change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val backgroundColor = if (isPressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF)

    // Modifier order matters here. Shadow comes before clip so the shadow is not cut off, and clip
    // comes before background so the fill is rounded. Padding comes after clickable, so the whole
    // card, padding included, is tappable. The 75dp height minus 10dp top and bottom leaves 55dp,
    // exactly COVER_HEIGHT.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(CARD_HEIGHT.dp)
            .shadow(
                elevation = 5.dp,
                shape = shape,
                ambientColor = Color(0x1A000000),
                spotColor = Color(0x1A000000)
            )
            .clip(shape)
            .background(backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onCardClick
            )
            .padding(top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CarCover(item = item)
        CarContent(item = item, contentRightPadding = contentRightPadding)
    }
}

@Composable
private fun CarCover(item: CarData) {
    val backgroundColor = Color(0x33000000)
    // The same painter serves for loading and for error, so a blank or failing URL still shows the
    // empty drawable.
    val placeholder = painterResource(R.drawable.empty)

    // BottomStart alignment puts the VIN strip along the bottom edge over the image. The 2dp clip
    // rounds the image, the overlay and the strip together.
    Box(
        modifier = Modifier
            .padding(start = 10.dp)
            .size(COVER_WIDTH.dp, COVER_HEIGHT.dp)
            .clip(RoundedCornerShape(2.dp)),
        contentAlignment = Alignment.BottomStart
    ) {
        AsyncImage(
            model = imageUrl(item),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            placeholder = placeholder,
            error = placeholder,
            contentScale = ContentScale.Crop
        )

        // Any non-blank carVideo dims the cover and adds a play icon. The overlay is drawn after
        // the image, so it sits on top.
        if (item.carVideo.isNotBlank()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(backgroundColor),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.audio_play),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp)
                )
            }
        }

        val vinDisplay = vinDisplay(item)
        if (vinDisplay.show) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(14.dp)
                    .background(Color(0xCC272727))
                    .padding(horizontal = 3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = vinDisplay.text,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(8f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun RowScope.CarContent(item: CarData, contentRightPadding: Dp) {
    val priceText = priceText(item)

    // The column height matches the cover, so both sides of the card line up.
    Column(
        modifier = Modifier
            .padding(start = 10.dp, end = contentRightPadding)
            .height(COVER_HEIGHT.dp)
            .weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = carSystemText(item),
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        InfoRow(infoList(item))

        Row(
            modifier = Modifier
                .padding(top = 3.dp)
                .height(18.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                text = FIXED_PRICE,
                modifier = Modifier.padding(end = 5.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(11f).sp
            )
            Text(
                text = priceText,
                color = Color(0xFFC40000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Only a real price gets PRICE_UNIT appended. The check compares text, so a price
            // field whose text equals PRICE_NEGOTIABLE also hides the unit.
            if (priceText != PRICE_NEGOTIABLE) {
                Text(
                    text = PRICE_UNIT,
                    modifier = Modifier.padding(start = 1.dp),
                    color = Color(0xFFC40000),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
private fun InfoRow(infos: List<String>) {
    Row(
        modifier = Modifier
            .padding(top = 5.dp)
            .fillMaxWidth()
            .height(16.dp)
            .clip(RoundedCornerShape(0.dp)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 1dp divider with 5dp on each side comes before each entry except the first. Entries
        // have fixed widths: 82dp, except the last at 52dp. Three entries therefore take 82+82+52
        // plus two 11dp dividers, which is 238dp, and text wider than its slot is ellipsized. An
        // empty list leaves a blank 16dp row.
        infos.forEachIndexed { index, info ->
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .padding(horizontal = 5.dp)
                        .width(1.dp)
                        .height(12.dp)
                        .background(colorResource(R.color.color_DCDCDC))
                )
            }
            Text(
                text = info,
                modifier = Modifier.width(if (index == infos.lastIndex) 52.dp else 82.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(10f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

// Picks the first non-blank image source, falling back to a video snapshot.
private fun imageUrl(item: CarData): String {
    val source = item.carImg
    // Candidates are listed in priority order, and blanks are allowed at this stage; only the
    // first non-blank one is used.
    val candidates = buildList {
        // carImg may be a CarImageInfo, a plain string or a map-like value. Null or any other type
        // adds nothing from this field.
        when (source) {
            is CarImageInfo -> {
                add(source.first)
                add(source.list.firstOrNull()?.url.orEmpty())
            }

            is String -> add(source)
            else -> {
                source.asMap()?.let {
                    val imageInfo = toCarImageInfo(it)
                    add(imageInfo.first)
                    add(imageInfo.list.firstOrNull()?.url.orEmpty())
                }
            }
        }
        // Each list contributes only its first entry, so a blank first url is skipped even when
        // later entries have one.
        add(item.carImage.first)
        add(item.carImage.list.firstOrNull()?.url.orEmpty())
        add(item.carImgList.firstOrNull()?.url.orEmpty())
        add(item.img)
        // This is the last resort. Its URL already carries VIDEO_SNAPSHOT_STYLE, so
        // appendOssThumbStyle leaves it unchanged.
        add(videoSnapshotUrl(item.carVideo))
    }

    // If every candidate is blank, the result is an empty string, and appendOssThumbStyle returns
    // it unchanged.
    return candidates.firstOrNull { it.isNotBlank() }.orEmpty().appendOssThumbStyle()
}

private fun carSystemText(item: CarData): String {
    // The prefix is billType followed by COMMERCIAL_TEXT, used when billType is set and differs
    // from NON_SECOND_HAND_BILL_TYPE. A TRUCK_CAR_TYPE with PLEDGE_BILL_TYPE uses NON_TRANSFER in
    // place of its bill type.
    val prefix = when {
        item.billType.isNotBlank() && item.billType != NON_SECOND_HAND_BILL_TYPE -> {
            if (item.carType == TRUCK_CAR_TYPE && item.billType == PLEDGE_BILL_TYPE) {
                "${NON_TRANSFER}$COMMERCIAL_TEXT"
            } else {
                "${item.billType}$COMMERCIAL_TEXT"
            }
        }

        else -> ""
    }

    if (item.carSystem.isNotBlank()) {
        // Vehicles other than PRIVATE_CAR_TYPE and MOTORCYCLE_CAR_TYPE that have a truckType put
        // it between the prefix and carSystem, with a space before carSystem. Only this branch
        // trims the result.
        val body = when {
            item.carType != PRIVATE_CAR_TYPE && item.carType != MOTORCYCLE_CAR_TYPE && item.truckType.isNotBlank() ->
                "${prefix}${item.truckType} ${item.carSystem}"

            else -> "$prefix${item.carSystem}"
        }
        return body.trim()
    }

    // Without carSystem, the non-blank brand, series and model are joined with spaces. For example
    // brand A, blank series and model C give "A C". Failing that, name, truckType and then
    // DEFAULT_TITLE are tried in turn, each after the prefix.
    val brandText = listOf(item.carBrand, item.carSeries, item.carModel)
        .filter { it.isNotBlank() }
        .joinToString(" ")
    return when {
        brandText.isNotBlank() -> "$prefix$brandText"
        item.name.isNotBlank() -> "$prefix${item.name}"
        item.truckType.isNotBlank() -> "$prefix${item.truckType}"
        else -> "$prefix$DEFAULT_TITLE"
    }
}

private fun infoList(item: CarData): List<String> {
    val infos = mutableListOf<String>()
    // Entries are added in display order: licence date, type-specific details, environmental
    // standard, then location. The date is skipped when billType equals NEW_CAR_TYPE.
    if (item.firstLicenceDate.isNotBlank() && item.billType != NEW_CAR_TYPE) {
        infos.add(item.firstLicenceDate)
    }

    // Trucks delegate to appendTruckInfos, motorcycles show carMotor, and every other carType
    // shows vehicleMileage.
    when (item.carType) {
        TRUCK_CAR_TYPE -> appendTruckInfos(item, infos)
        MOTORCYCLE_CAR_TYPE -> if (item.carMotor.isNotBlank()) infos.add(item.carMotor)
        else -> if (item.vehicleMileage.isNotBlank()) infos.add(item.vehicleMileage)
    }

    if (item.carType != MOTORCYCLE_CAR_TYPE && item.environmentalStandard.isNotBlank()) {
        infos.add(item.environmentalStandard)
    }

    // carLocation takes priority over location, and at most one of the two is shown.
    val location = if (item.carLocation.isNotBlank()) item.carLocation else item.location
    if (location.isNotBlank()) {
        infos.add(location)
    }
    return infos
}

private fun appendTruckInfos(item: CarData, infos: MutableList<String>) {
    // A truckType that matches none of these branches adds nothing, so such trucks show no
    // mileage.
    when (item.truckType) {
        TRAILER_TRUCK_TYPE -> {
            infos.addAll(
                listOf(item.trailerType, item.suspendType, item.axlesNumber)
                    .filter { it.isNotBlank() }
            )
        }

        // Both of these types show mileage, and only BUS_TRUCK_TYPE also shows seating.
        BUS_TRUCK_TYPE, PICKUP_TRUCK_TYPE -> {
            if (item.vehicleMileage.isNotBlank()) infos.add(item.vehicleMileage)
            if (item.truckType == BUS_TRUCK_TYPE && item.truckSeating.isNotBlank()) {
                infos.add(item.truckSeating)
            }
        }

        SPECIAL_VEHICLE_TYPE,
        BUCKET_TRUCK_TYPE,
        TOW_TRUCK_TYPE,
        WRECKER_TRUCK_TYPE,
        CARGO_TRUCK_TYPE -> {
            if (item.vehicleMileage.isNotBlank()) infos.add(item.vehicleMileage)
            if (item.truckActuator.isNotBlank()) infos.add(item.truckActuator)
        }
    }
}

// Long VINs are masked, keeping the first 3 and last 6 characters.
private fun vinDisplay(item: CarData): VinDisplay {
    // The VIN is trimmed first, so a whitespace-only VIN hides the strip. For example, the
    // 17-character ABCDEFGHJKLMNPRST becomes ABC***MNPRST. A VIN of 9 or fewer characters is shown
    // whole.
    val vin = item.carVIN.trim()
    if (vin.isBlank()) return VinDisplay(show = false)
    val text = if (vin.length > 9) {
        "${vin.substring(0, 3)}***${vin.substring(vin.length - 6)}"
    } else {
        vin
    }
    return VinDisplay(show = true, text = text)
}

private fun priceText(item: CarData): String {
    // Fields are tried in the order wholesalePrice, salePrice, price, priceTxt. The card shows
    // PRICE_NEGOTIABLE only when all four are blank.
    return item.wholesalePrice.ifBlank {
        item.salePrice.ifBlank {
            item.price.ifBlank {
            item.priceTxt.ifBlank { PRICE_NEGOTIABLE }
            }
        }
    }
}

private fun toCarData(value: Any?): CarData {
    // An existing CarData passes through untouched. Anything that is not map-like yields a CarData
    // built with no arguments.
    if (value is CarData) return value
    val source = value.asMap() ?: return CarData()

    // carImg keeps its raw shape. Null and strings stay as they are, and map-like values become
    // CarImageInfo. Anything else is kept as is for imageUrl to sort out, including an existing
    // CarImageInfo, for which asMap gives null.
    val carImgValue = when (val carImg = source["carImg"]) {
        null, is String -> carImg
        else -> carImg.asMap()?.let { toCarImageInfo(it) } ?: carImg
    }

    // Every text field goes through asString. Absent keys, nulls and nested objects become empty
    // strings, and numbers become their text, so a price of 12 becomes "12".
    return CarData(
        id = source["id"].asString(),
        billId = source["billId"].asString(),
        carImg = carImgValue,
        carImgList = asCarImageDataList(source["carImgList"]),
        carImage = source["carImage"].asMap()?.let { toCarImageInfo(it) } ?: CarImageInfo(),
        img = source["img"].asString(),
        carVideo = source["carVideo"].asString(),
        billType = source["billType"].asString(),
        carType = source["carType"].asString(),
        carSystem = source["carSystem"].asString(),
        carBrand = source["carBrand"].asString(),
        carSeries = source["carSeries"].asString(),
        carModel = source["carModel"].asString(),
        name = source["name"].asString(),
        firstLicenceDate = source["firstLicenceDate"].asString(),
        vehicleMileage = source["vehicleMileage"].asString(),
        truckType = source["truckType"].asString(),
        truckActuator = source["truckActuator"].asString(),
        trailerType = source["trailerType"].asString(),
        suspendType = source["suspendType"].asString(),
        axlesNumber = source["axlesNumber"].asString(),
        truckSeating = source["truckSeating"].asString(),
        carMotor = source["carMotor"].asString(),
        environmentalStandard = source["environmentalStandard"].asString(),
        carLocation = source["carLocation"].asString(),
        location = source["location"].asString(),
        wholesalePrice = source["wholesalePrice"].asString(),
        salePrice = source["salePrice"].asString(),
        price = source["price"].asString(),
        priceTxt = source["priceTxt"].asString(),
        carVIN = source["carVIN"].asString()
    )
}

private fun toCarImageInfo(value: Map<String, Any?>): CarImageInfo {
    return CarImageInfo(
        first = value["first"].asString(),
        list = asCarImageDataList(value["list"])
    )
}

private fun asCarImageDataList(value: Any?): List<CarImageData> {
    // Accepts a List, a JSONArray or JSON array text. Unparseable text and other types give an
    // empty list, and entries that are not map-like are dropped.
    return when (value) {
        is List<*> -> value.mapNotNull { asCarImageDataOrNull(it) }
        is JSONArray -> List(value.length()) { asCarImageDataOrNull(value.opt(it)) }.filterNotNull()
        is String -> runCatching { asCarImageDataList(JSONArray(value)) }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun asCarImageDataOrNull(value: Any?): CarImageData? {
    val source = value.asMap() ?: return null
    // A map without url still yields an entry, with an empty url, which imageUrl treats as blank.
    return CarImageData(url = source["url"].asString())
}

private fun videoSnapshotUrl(url: String): String {
    if (url.isBlank()) return ""
    // Joins with & when the URL already has a query, otherwise with ?. So v.mp4 gains ? plus the
    // style, and v.mp4?a=1 gains & plus the style.
    return "$url${if (url.contains("?")) "&" else "?"}$VIDEO_SNAPSHOT_STYLE"
}

// Adds the OSS thumbnail style unless the URL already carries an OSS process parameter.
private fun String.appendOssThumbStyle(): String {
    // Checking for both styles stops the thumbnail style being added to a URL that already has it,
    // or to a video snapshot URL.
    if (
        isBlank() ||
        contains(OSS_THUMB_STYLE) ||
        contains(VIDEO_SNAPSHOT_STYLE)
    ) {
        return this
    }
    // a.jpg gains ? plus the style, and a.jpg?v=2 gains & plus the style.
    return "$this${if (contains("?")) "&" else "?"}$OSS_THUMB_STYLE"
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // JSONObject.NULL becomes Kotlin null, so later reads treat it as absent. Nested objects
        // and arrays stay as JSONObject and JSONArray, and asMap and asCarImageDataList handle
        // them when they are read.
        result[key] = opt(key).takeIf { it != JSONObject.NULL }
    }
    return result
}

private fun Any?.asString(default: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

private fun Any?.asFloat(default: Float = 0f): Float {
    return when (this) {
        is Number -> toFloat()
        is String -> trim().toFloatOrNull() ?: default
        else -> default
    }
}

/**
 * Sizes are in dp. COVER_WIDTH and COVER_HEIGHT size the image box, and CarContent reuses
 * COVER_HEIGHT for the text column.
 */
private const val CARD_HEIGHT = 75
private const val COVER_WIDTH = 74
private const val COVER_HEIGHT = 55
/**
 * carSystemText, infoList and appendTruckInfos compare CarData fields against these type constants
 * by exact string equality.
 */
private const val FIXED_PRICE = "\u4e00\u53e3\u4ef7"
private const val PRICE_NEGOTIABLE = "\u9762\u8bae"
private const val PRICE_UNIT = "\u4e07"
private const val COMMERCIAL_TEXT = "\u4e28"
private const val NON_SECOND_HAND_BILL_TYPE = "\u4e8c\u624b\u8f66"
private const val NEW_CAR_TYPE = "\u65b0\u8f66"
private const val PRIVATE_CAR_TYPE = "\u79c1\u5bb6\u8f66"
private const val MOTORCYCLE_CAR_TYPE = "\u6469\u6258\u8f66"
private const val TRUCK_CAR_TYPE = "\u5361\u8f66\u8d27\u8f66"
private const val PLEDGE_BILL_TYPE = "\u62b5\u62bc\u8f66"
private const val TRAILER_TRUCK_TYPE = "\u6302\u8f66"
private const val SPECIAL_VEHICLE_TYPE = "\u4e13\u7528\u8f66"
private const val BUCKET_TRUCK_TYPE = "\u6405\u62cc\u8f66"
private const val BUS_TRUCK_TYPE = "\u9762\u5305\u8f66/\u8f7b\u5ba2"
private const val PICKUP_TRUCK_TYPE = "\u76ae\u5361"
private const val TOW_TRUCK_TYPE = "\u7275\u5f15\u8f66"
private const val WRECKER_TRUCK_TYPE = "\u81ea\u5378\u8f66"
private const val CARGO_TRUCK_TYPE = "\u8f7d\u8d27\u8f66"
private const val NON_TRANSFER = "\u4e0d\u80fd\u8fc7\u6237\u8f66"
private const val DEFAULT_TITLE = "\u6279\u53d1\u8f66\u6e90"
/**
 * In dp; used when contentRightPadding is absent or unparseable.
 */
private const val DEFAULT_CONTENT_RIGHT_PADDING = 10f
/**
 * Both styles are appended as URL query parameters, and the contains checks in appendOssThumbStyle
 * rely on these exact strings.
 */
private const val OSS_THUMB_STYLE = "x-oss-process=style/suoluetu"
private const val VIDEO_SNAPSHOT_STYLE = "x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
