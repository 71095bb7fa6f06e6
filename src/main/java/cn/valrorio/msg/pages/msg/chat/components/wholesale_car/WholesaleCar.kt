/*
 * Renders one car listing as a chat card with a cover image, a title line, up to three detail
 * fields and a price, plus a send button and a close button laid over it. Input arrives as a loose
 * map or as JSON. The page unwraps params["data"], and toWholesaleCarData turns whichever of
 * "item", "car" or the whole map is present into a WholesaleCarData. That conversion goes through
 * asMap, asString and asImageDataList, so maps, JSONObject, JSON strings and plain numbers are all
 * accepted. The card's text is derived on each composition by pure helpers that fall back field by
 * field, and sending hands the car back as plain maps built by toRouteMap.
 */
package cn.valrorio.msg.pages.msg.chat.components.wholesale_car

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.msg.R

import coil.compose.AsyncImage

import org.json.JSONArray
import org.json.JSONObject

/**
 * Card height in dp. Both the outer Box in WholesaleCarCard and the Row in ChatCarCard use it, so
 * the overlaid buttons are placed against the same block.
 */
private const val CARD_HEIGHT = 80
/**
 * Right padding of the text column, in dp, which keeps room for the send button drawn over the
 * card: 55 dp of button plus its 5 dp end padding leaves a 17 dp gap.
 */
private const val CARD_CONTENT_RIGHT_PADDING = 77
private const val SEND_BUTTON_WIDTH = 55
private const val SEND_BUTTON_HEIGHT = 40
private const val CLOSE_BUTTON_SIZE = 22
/**
 * Query marker that appendOssThumbStyle adds to image URLs. Its presence in a URL is also how that
 * function avoids adding it twice.
 */
private const val OSS_THUMB_STYLE = "x-oss-process=style/suoluetu"
/**
 * Query that videoSnapshotUrl appends to carVideo. appendOssThumbStyle leaves URLs containing it
 * untouched, so the two styles are never combined on one URL.
 */
private const val VIDEO_SNAPSHOT_STYLE = "x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"

/**
 * Parses params into a WholesaleCarData and shows one card on a grey padded background. Close
 * calls onBack. Send calls onNavigate with the chat route and a single "car" entry, which holds
 * the route map of the parsed item, not the original params.
 */
@Composable
fun MsgChatComponentsWholesaleCarPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // params["data"] may be a map, a JSONObject or a JSON string. When asMap cannot read it
    // (absent, null, another type or bad JSON), params itself is used, so callers may pass the
    // fields at top level. The parse is keyed on params, so it reruns only when a new map arrives.
    val data = remember(params) {
        asMap(params["data"])
            ?: params
    }
    // Looks for the car under "item", then "car", then treats data itself as the car. A present
    // but null "item" falls through to "car" because of the elvis chain. A present non-map value,
    // such as a number, stops the chain and yields an empty WholesaleCarData.
    val item = remember(data) {
        toWholesaleCarData(data["item"] ?: data["car"] ?: data)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(15.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        WholesaleCarCard(
            item = item,
            onClose = onBack,
            onSend = {
                onNavigate(
                    "pages/msg/chat/chat",
                    mapOf("car" to item.toRouteMap()),
                )
            },
        )
    }
}

/**
 * Stacks three layers in an 80 dp box: the clickable card body, the send button at the centre of
 * the right edge, and the close button in the top-right corner. Later children draw over earlier
 * ones, so taps on the buttons reach their own handlers rather than onCardClick. onCardClick
 * defaults to doing nothing, and the page does not pass one.
 */
@Composable
fun WholesaleCarCard(
    item: WholesaleCarData,
    modifier: Modifier = Modifier,
    onClose: () -> Unit = {},
    onSend: () -> Unit = {},
    onCardClick: () -> Unit = {},
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(CARD_HEIGHT.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The body gets the wide right padding so its text never runs under the send button.
        ChatCarCard(
            item = item,
            contentRightPadding = CARD_CONTENT_RIGHT_PADDING.dp,
            onCardClick = onCardClick,
        )
        // Centred vertically on the right edge, inside the 77 dp reserved by the body's padding.
        PressableSendButton(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 5.dp),
            onClick = onSend,
        )
        PressableCloseButton(
            modifier = Modifier.align(Alignment.TopEnd),
            onClick = onClose,
        )
    }
}

/**
 * Cover on the left, then a column of title, info row and price. With indication turned off, the
 * only press feedback is the background swap between color_pressed and white, driven by this
 * card's own interaction source. The shadow is applied before clip, so it is drawn outside the
 * rounded shape.
 */
@Composable
private fun ChatCarCard(
    item: WholesaleCarData,
    contentRightPadding: Dp,
    onCardClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val cardShape = RoundedCornerShape(10.dp)
    val background = colorResource(
        if (pressed) R.color.color_pressed else R.color.color_FFFFFF,
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(CARD_HEIGHT.dp)
            .shadow(
                elevation = 5.dp,
                shape = cardShape,
                clip = false,
                ambientColor = Color(0x1A000000),
                spotColor = Color(0x1A000000),
            )
            .clip(cardShape)
            .background(background)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onCardClick,
            )
            .padding(top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CarCover(item = item)

        // weight(1f) gives the column whatever width is left after the cover. The fixed 58 dp
        // height matches the cover, so the three rows line up with the image.
        Column(
            modifier = Modifier
                .padding(start = 10.dp, end = contentRightPadding)
                .weight(1f)
                .height(58.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = carSystemText(item),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
                lineHeight = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth(),
            )
            // infoList can return more than three entries, but InfoRow shows only the first three.
            InfoRow(infoList(item))
            Row(
                verticalAlignment = Alignment.Bottom,
                modifier = Modifier
                    .padding(top = 1.dp)
                    .height(18.dp),
            ) {
                Text(
                    text = "一口价",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    modifier = Modifier.padding(end = 5.dp),
                )
                // priceText picks the first non-blank of the four price fields.
                Text(
                    text = priceText(item),
                    color = Color(0xFFC40000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The "万" unit is shown only for a numeric price. The "面议" fallback and a text
                // that already carries its own unit are shown as they are.
                if (priceText(item).trim().toDoubleOrNull() != null) {
                    Text(
                        text = "万",
                        color = Color(0xFFC40000),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 1.dp),
                    )
                }
            }
        }
    }
}

/**
 * Draws a 78 by 58 dp cover from imageUrl, showing the empty drawable while loading and on error.
 * A dimmed layer with a play icon marks a car with a non-blank carVideo. A grey strip along the
 * bottom shows the masked VIN when there is one; BottomStart alignment places the strip at the
 * bottom while the dim layer fills the box.
 */
@Composable
private fun CarCover(
    item: WholesaleCarData,
) {
    Box(
        modifier = Modifier
            .padding(start = 10.dp)
            .size(78.dp, 58.dp)
            .clip(RoundedCornerShape(2.dp)),
        contentAlignment = Alignment.BottomStart,
    ) {
        AsyncImage(
            model = imageUrl(item),
            contentDescription = null,
            placeholder = painterResource(R.drawable.empty),
            error = painterResource(R.drawable.empty),
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // Only the presence of carVideo is checked here. The overlay appears whether the cover
        // came from a photo or from the video snapshot.
        if (item.carVideo.isNotBlank()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x33000000)),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.audio_play),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                )
            }
        }
        // vinDisplayText already returns an empty string for a blank VIN. takeIf turns that into
        // null, so the strip is skipped entirely.
        val carVinText = vinDisplayText(item).takeIf { it.isNotBlank() }
        if (carVinText != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(14.dp)
                    .background(Color(0xFF606060)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = carVinText,
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(8f).sp,
                    lineHeight = getDisplayService().getFontSize(8f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 3.dp),
                    style = TextStyle(
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
            }
        }
    }
}

/**
 * Lays out at most three entries, each capped at 82 dp and ellipsized. A 1 dp divider is drawn
 * before every entry except the first, so one entry gets no divider and three entries get two. An
 * empty list leaves an empty 16 dp row.
 */
@Composable
private fun InfoRow(infos: List<String>) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(top = 5.dp)
            .fillMaxWidth()
            .height(16.dp)
            .clip(RoundedCornerShape(0.dp)),
    ) {
        infos.take(3).forEachIndexed { index, info ->
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .padding(horizontal = 5.dp)
                        .width(1.dp)
                        .height(11.dp)
                        .align(Alignment.CenterVertically)
                        .background(colorResource(R.color.color_DCDCDC)),
                )
            }
            Text(
                text = info,
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(11f).sp,
                lineHeight = getDisplayService().getFontSize(14f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .widthIn(max = 82.dp)
                    .align(Alignment.CenterVertically),
            )
        }
    }
}

/**
 * Red send button. Its only press feedback is a drop to 72 percent alpha, because the default
 * ripple is turned off with indication = null.
 */
@Composable
private fun PressableSendButton(
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = modifier
            .width(SEND_BUTTON_WIDTH.dp)
            .height(SEND_BUTTON_HEIGHT.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(
                Color(0xFFC40000).copy(alpha = if (pressed) 0.72f else 1f),
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
    ) {
        Text(
            text = "发送",
            color = Color.White,
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Same press handling as the send button, applied to a 22 dp circle holding a white icon glyph of
 * size 14.
 */
@Composable
private fun PressableCloseButton(
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Box(
        modifier = modifier
            .size(CLOSE_BUTTON_SIZE.dp)
            .clip(CircleShape)
            .background(
                Color(0xE6454545).copy(alpha = if (pressed) 0.72f else 1f),
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            symbol = "\uea7d",
            iconSize = 14f,
            iconColor = Color.White,
        )
    }
}

// Falls back through carImg, carImage, carImgList, img and finally a video snapshot.
private fun imageUrl(item: WholesaleCarData): String {
    // carImg has no fixed type. A parsed WholesaleCarImageInfo gives its first or list URL, and a
    // String is used as is. Anything else is re-read through asMap, and an unreadable value gives
    // an empty info and so a blank URL. Each ifBlank step runs only when everything before it came
    // out blank; for example, carImg "" with carImage.first "a.jpg" gives "a.jpg".
    val raw = when (val carImg = item.carImg) {
        is WholesaleCarImageInfo -> carImg.displayUrl()
        is String -> carImg
        else -> toImageInfo(asMap(carImg).orEmpty()).displayUrl()
    }.ifBlank { item.carImage.displayUrl() }
        .ifBlank { item.carImgList.firstOrNull()?.url.orEmpty() }
        .ifBlank { item.img }
        .ifBlank { videoSnapshotUrl(item.carVideo) }
    // The thumbnail style is added to whatever was picked, except to an empty result or a video
    // snapshot URL. For example, "a.jpg" becomes "a.jpg?" followed by OSS_THUMB_STYLE.
    return appendOssThumbStyle(raw)
}

/**
 * first wins. Otherwise the first list entry's URL is used, or an empty string when the list is
 * empty.
 */
private fun WholesaleCarImageInfo.displayUrl(): String {
    return first.ifBlank { list.firstOrNull()?.url.orEmpty() }
}

private fun carSystemText(item: WholesaleCarData): String {
    // Builds a prefix ending in 丨 from billType, skipped when billType is blank or 二手车. For
    // carType 卡车货车 with billType 抵押车, the text 不能过户 replaces billType in the prefix. For example,
    // billType 新车 with carSystem X gives 新车丨X.
    val preBillType = item.billType.takeIf {
        it.isNotBlank() && it != "二手车"
    }?.let {
        if (item.carType == "卡车货车" && item.billType == "抵押车") "不能过户丨" else "${it}丨"
    }.orEmpty()
    // A non-blank carSystem always wins over brand, series, model and name. A non-blank truckType
    // is placed before it, separated by a space, only when carType is neither 私家车 nor 摩托车. trim
    // affects only the ends, so the prefix stays attached.
    if (item.carSystem.isNotBlank()) {
        return (when {
            item.carType == "私家车" || item.carType == "摩托车" -> "$preBillType${item.carSystem}"
            item.truckType.isNotBlank() -> "$preBillType${item.truckType} ${item.carSystem}"
            else -> "$preBillType${item.carSystem}"
        }).trim()
    }

    // Second choice: brand, series and model, with blanks dropped and the rest joined by single
    // spaces. For example, brand A and model C give "A C".
    val merged = listOf(item.carBrand, item.carSeries, item.carModel)
        .filter { it.isNotBlank() }
        .joinToString(" ")
    if (merged.isNotBlank()) return "$preBillType$merged"

    // Remaining choices, in order: name, then truckType, then the fixed text 车辆信息. Each still
    // carries the prefix.
    if (item.name.isNotBlank()) return "$preBillType${item.name}"
    if (item.truckType.isNotBlank()) return "$preBillType${item.truckType}"
    return "${preBillType}车辆信息"
}

/**
 * Collects detail strings in display order: licence date, then type-specific fields, then emission
 * standard, then location. Blank values are never added. The order matters because InfoRow shows
 * only the first three, so location is the first entry to be dropped.
 */
private fun infoList(item: WholesaleCarData): List<String> {
    val infos = mutableListOf<String>()
    // The licence date is left out for billType 新车 even when it is present.
    if (item.firstLicenceDate.isNotBlank() && item.billType != "新车") {
        infos.add(item.firstLicenceDate)
    }

    // A carType that is blank or not listed falls back to mileage, the same as 私家车.
    when (item.carType) {
        "私家车" -> addIfNotBlank(infos, item.vehicleMileage)
        "卡车货车" -> appendTruckInfos(item, infos)
        "摩托车" -> addIfNotBlank(infos, item.carMotor)
        else -> addIfNotBlank(infos, item.vehicleMileage)
    }

    // 摩托车 never shows environmentalStandard. Every other carType shows it when it is non-blank.
    if (item.carType != "摩托车" && item.environmentalStandard.isNotBlank()) {
        infos.add(item.environmentalStandard)
    }

    // carLocation is preferred, and location is used only when carLocation is blank.
    val location = item.carLocation.ifBlank { item.location }
    if (location.isNotBlank()) infos.add(location)
    return infos
}

private fun addIfNotBlank(infos: MutableList<String>, value: String) {
    if (value.isNotBlank()) infos.add(value)
}

/**
 * Adds truck fields chosen by truckType. 挂车 gets trailerType, suspendType and axlesNumber. 皮卡 and
 * 面包车/轻客 get mileage, and 面包车/轻客 also gets truckSeating. The five listed working trucks get
 * mileage and truckActuator. A truckType outside these lists adds nothing, so such a truck shows
 * only date, standard and location.
 */
private fun appendTruckInfos(item: WholesaleCarData, infos: MutableList<String>) {
    when (item.truckType) {
        "挂车" -> listOf(item.trailerType, item.suspendType, item.axlesNumber)
            .filter { it.isNotBlank() }
            .forEach(infos::add)

        "皮卡", "面包车/轻客" -> {
            addIfNotBlank(infos, item.vehicleMileage)
            if (item.truckType == "面包车/轻客") {
                addIfNotBlank(infos, item.truckSeating)
            }
        }

        "专用车", "搅拌车", "牵引车", "自卸车", "载货车" -> {
            addIfNotBlank(infos, item.vehicleMileage)
            addIfNotBlank(infos, item.truckActuator)
        }
    }
}

// Masks the middle of long VINs, keeping the first 3 and last 6 characters.
private fun vinDisplayText(item: WholesaleCarData): String {
    val raw = item.carVIN.trim()
    if (raw.isBlank()) return ""
    // For example, the 17 character value ABC12345678901234 becomes ABC***901234. A value of 9
    // characters or fewer is shown whole, since 3 plus 6 kept characters would already cover all
    // of it.
    return if (raw.length > 9) raw.take(3) + "***" + raw.takeLast(6) else raw
}

private fun priceText(item: WholesaleCarData): String {
    // Price fields are tried in the order wholesalePrice, salePrice, price, priceTxt, and the
    // first non-blank one is returned unchanged. A value such as 12.5 therefore passes the numeric
    // check in ChatCarCard and gets the 万 unit. 面议 is returned only when all four are blank.
    return listOf(item.wholesalePrice, item.salePrice, item.price, item.priceTxt)
        .firstOrNull { it.isNotBlank() }
        ?: "面议"
}

/**
 * Turns the car back into plain maps and lists for navigation. Image lists are flattened to
 * url-only maps that toWholesaleCarData can read back. carImg is passed as held, which may be a
 * String, a WholesaleCarImageInfo or another raw value.
 */
private fun WholesaleCarData.toRouteMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "billId" to billId,
    "carImg" to carImg,
    "carImgList" to carImgList.map { mapOf("url" to it.url) },
    "carImage" to mapOf(
        "first" to carImage.first,
        "list" to carImage.list.map { mapOf("url" to it.url) },
    ),
    "img" to img,
    "carVideo" to carVideo,
    "billType" to billType,
    "carType" to carType,
    "carSystem" to carSystem,
    "carBrand" to carBrand,
    "carSeries" to carSeries,
    "carModel" to carModel,
    "name" to name,
    "firstLicenceDate" to firstLicenceDate,
    "vehicleMileage" to vehicleMileage,
    "truckType" to truckType,
    "truckActuator" to truckActuator,
    "trailerType" to trailerType,
    "suspendType" to suspendType,
    "axlesNumber" to axlesNumber,
    "truckSeating" to truckSeating,
    "carMotor" to carMotor,
    "environmentalStandard" to environmentalStandard,
    "carLocation" to carLocation,
    "location" to location,
    "wholesalePrice" to wholesalePrice,
    "salePrice" to salePrice,
    "price" to price,
    "priceTxt" to priceTxt,
    "carVIN" to carVIN,
)

/**
 * Returns an existing WholesaleCarData as is; otherwise reads anything asMap accepts. Every other
 * input, including null and malformed JSON, yields WholesaleCarData(). Missing or non-scalar
 * fields become empty strings through asString, so a numeric mileage of 12000 arrives as "12000".
 */
internal fun toWholesaleCarData(value: Any?): WholesaleCarData {
    if (value is WholesaleCarData) return value
    val data = asMap(value) ?: return WholesaleCarData()
    // carImg keeps a String as is and turns a readable map into WholesaleCarImageInfo. Otherwise
    // it keeps the raw value, which imageUrl later tries to read again.
    return WholesaleCarData(
        id = asString(data["id"]),
        billId = asString(data["billId"]),
        carImg = when (val carImg = data["carImg"]) {
            is String -> carImg
            else -> asMap(carImg)?.let(::toImageInfo) ?: carImg
        },
        carImgList = asImageDataList(data["carImgList"]),
        carImage = asMap(data["carImage"])?.let(::toImageInfo) ?: WholesaleCarImageInfo(),
        img = asString(data["img"]),
        carVideo = asString(data["carVideo"]),
        billType = asString(data["billType"]),
        carType = asString(data["carType"]),
        carSystem = asString(data["carSystem"]),
        carBrand = asString(data["carBrand"]),
        carSeries = asString(data["carSeries"]),
        carModel = asString(data["carModel"]),
        name = asString(data["name"]),
        firstLicenceDate = asString(data["firstLicenceDate"]),
        vehicleMileage = asString(data["vehicleMileage"]),
        truckType = asString(data["truckType"]),
        truckActuator = asString(data["truckActuator"]),
        trailerType = asString(data["trailerType"]),
        suspendType = asString(data["suspendType"]),
        axlesNumber = asString(data["axlesNumber"]),
        truckSeating = asString(data["truckSeating"]),
        carMotor = asString(data["carMotor"]),
        environmentalStandard = asString(data["environmentalStandard"]),
        carLocation = asString(data["carLocation"]),
        location = asString(data["location"]),
        wholesalePrice = asString(data["wholesalePrice"]),
        salePrice = asString(data["salePrice"]),
        price = asString(data["price"]),
        priceTxt = asString(data["priceTxt"]),
        carVIN = asString(data["carVIN"]),
    )
}

/**
 * Missing keys give an empty first and an empty list.
 */
private fun toImageInfo(data: Map<String, Any?>): WholesaleCarImageInfo {
    return WholesaleCarImageInfo(
        first = asString(data["first"]),
        list = asImageDataList(data["list"]),
    )
}

/**
 * Reads image lists from a Kotlin List, a JSONArray or a JSON array string. Entries asMap cannot
 * read are dropped. A string that is not valid array JSON gives an empty list instead of throwing,
 * as does any other type.
 */
private fun asImageDataList(value: Any?): List<WholesaleCarImageData> {
    return when (value) {
        is List<*> -> value.mapNotNull(::asImageDataOrNull)
        is JSONArray -> buildList {
            // opt does not throw for an index in range, and asImageDataOrNull returns null for
            // entries it cannot read, so those are skipped.
            for (index in 0 until value.length()) {
                asImageDataOrNull(value.opt(index))?.let(::add)
            }
        }
        is String -> runCatching {
            asImageDataList(JSONArray(value))
        }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * An entry without a url still yields an item, with an empty url.
 */
private fun asImageDataOrNull(value: Any?): WholesaleCarImageData? {
    return asMap(value)?.let { data ->
        WholesaleCarImageData(url = asString(data["url"]))
    }
}

/**
 * Returns the URL unchanged when it is blank or already carries either style, so a second call
 * changes nothing. Otherwise the style is joined with & when the URL already has a query and with
 * ? when it does not. For example, a.jpg?v=2 becomes a.jpg?v=2& followed by OSS_THUMB_STYLE.
 */
private fun appendOssThumbStyle(url: String): String {
    if (
        url.isBlank() ||
        url.contains(OSS_THUMB_STYLE) ||
        url.contains(VIDEO_SNAPSHOT_STYLE)
    ) {
        return url
    }
    val separator = if (url.contains("?")) "&" else "?"
    return "$url$separator$OSS_THUMB_STYLE"
}

/**
 * Uses the same query joining as appendOssThumbStyle. A blank video gives an empty string, so
 * imageUrl's chain ends blank instead of producing a bare query.
 */
private fun videoSnapshotUrl(url: String): String {
    if (url.isBlank()) return ""
    val separator = if (url.contains("?")) "&" else "?"
    return "$url$separator$VIDEO_SNAPSHOT_STYLE"
}

/**
 * Normalises map-like input to string keys. A Map has its keys converted with toString, so a null
 * key becomes "null", and when two keys print the same, the later entry wins. A JSONObject is
 * copied. A string is parsed as a JSON object, and a parse failure returns null rather than
 * throwing.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, mapValue) -> key.toString() to mapValue }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Copies entries in key iteration order, turning JSONObject.NULL into Kotlin null so asString
 * treats it as missing. Nested objects and arrays stay as JSONObject and JSONArray, which asMap
 * and asImageDataList already handle.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = opt(key)
        result[key] = if (value == JSONObject.NULL) null else value
    }
    return result
}

/**
 * Only String, Number and Boolean become text. Null, maps, lists and JSON objects give default,
 * which every caller here leaves as the empty string. A Double such as 12.0 becomes "12.0", not
 * "12".
 */
private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> default
    }
}
