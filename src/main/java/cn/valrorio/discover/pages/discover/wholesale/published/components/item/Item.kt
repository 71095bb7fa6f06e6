/*
 * Renders one wholesale vehicle listing row in Jetpack Compose: a thumbnail with overlays, two
 * title lines, a spec line, the price, an order status line, and an optional GIF layered on top.
 * The map overload first turns loosely typed data into WholesaleBillDetail through private
 * parsers, and then both overloads end in the same composable. That composable derives all display
 * text through private extension helpers before it lays anything out: the title split, the VIN
 * mask, the spec list, the image URL and the order status. Authorization comes from
 * userService.user.funcLimit and the handler match from userService.user.userId, both read during
 * composition.
 */
package cn.valrorio.discover.pages.discover.wholesale.published.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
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
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import coil.compose.AsyncImage

/**
 * Entry point for raw response maps; it only parses the map with toWholesaleBillDetail and
 * forwards every other argument unchanged to the typed overload.
 */
@Composable
fun WholesaleItem(
    item: Map<String, Any?>,
    anim: Boolean = true,
    showTimer: Boolean = true,
    showArrow: Boolean = false,
    cardWidth: Int = 0,
    itemWidth: Int = 750,
    showVin: Boolean = false,
    isPublished: Boolean = false,
    showLoading: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    WholesaleItem(
        item = item.toWholesaleBillDetail(),
        anim = anim,
        showTimer = showTimer,
        showArrow = showArrow,
        cardWidth = cardWidth,
        itemWidth = itemWidth,
        showVin = showVin,
        isPublished = isPublished,
        showLoading = showLoading,
        modifier = modifier,
        onClick = onClick,
    )
}

@Composable
fun WholesaleItem(
    item: WholesaleBillDetail = WholesaleBillDetail(),
    anim: Boolean = true,
    showTimer: Boolean = true,
    showArrow: Boolean = false,
    cardWidth: Int = 0,
    itemWidth: Int = 750,
    showVin: Boolean = false,
    isPublished: Boolean = false,
    showLoading: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    // The interaction source is remembered so press tracking survives recomposition, and it is
    // shared with clickable below so the pressed state reflects taps on this row.
    val interactionSource = remember { MutableInteractionSource() }
    // The pressed state drives the background swap on the column; indication is null there, so
    // this colour change is the only visible press feedback.
    val pressed = interactionSource.collectIsPressedAsState()
    // cardWidth wins when positive, then itemWidth, and 750 is the last fallback. For example,
    // cardWidth=0 and itemWidth=750 resolve to 750, which gives the 100x75 dp thumbnail, while
    // cardWidth=345 gives 70x52.5 dp; both sizes keep a 4:3 ratio.
    val width = if (cardWidth > 0) cardWidth else if (itemWidth > 0) itemWidth else 750
    val isFullWidth = width == 750
    val thumbWidth = if (isFullWidth) 100.dp else 70.dp
    val thumbHeight = if (isFullWidth) 75.dp else 52.5.dp
    // Users with funcLimit set are treated as unauthorized: they get the no_identity overlay and
    // the noauth_tip2 image instead of the price, and they always see the arrow icon.
    val authorized = !userService.user.funcLimit

    // These values are recomputed on every recomposition; brand and titleModels are both cut from
    // the same combined title string.
    val title = item.wholesaleCarSystem()
    val brand = title.wholesaleBrandText()
    val titleModels = title.wholesaleModelText()
    val carVIN = item.maskedVin()
    val orderType = item.orderTypeInfo()
    val carUrl = item.imageUrl()
    val info = item.specParts()

    // The outer Box centres its children, so the GIF drawn after the column sits over the middle
    // of the row.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (pressed.value) colorResource(R.color.color_F0F0F0) else colorResource(R.color.color_FFFFFF))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                )
                .padding(start = 0.dp, end = 0.dp, top = 15.dp, bottom = 15.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Thumbnail layers are drawn in order, each on top of the last: image, play icon,
                // unauthorized cover, then the VIN strip pinned to the bottom.
                Box(
                    modifier = Modifier
                        .size(thumbWidth, thumbHeight)
                        .clip(RoundedCornerShape(2.5.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A blank URL skips the network load and shows the empty drawable directly;
                    // otherwise that same drawable also serves as placeholder, error and fallback,
                    // so the slot never looks blank.
                    if (carUrl.isBlank()) {
                        Image(
                            painter = painterResource(R.drawable.empty),
                            contentDescription = null,
                            modifier = Modifier.size(thumbWidth, thumbHeight),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        AsyncImage(
                            model = carUrl,
                            contentDescription = null,
                            modifier = Modifier.size(thumbWidth, thumbHeight),
                            placeholder = painterResource(R.drawable.empty),
                            error = painterResource(R.drawable.empty),
                            fallback = painterResource(R.drawable.empty),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // The play icon depends only on carVideo. It can appear over a photo taken
                    // from carImg or carImage, not only over a video snapshot.
                    if (item.carVideo.isNotBlank()) {
                        Image(
                            painter = painterResource(R.drawable.audio_play),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp),
                        )
                    }
                    // The no_identity cover is sized to the whole thumbnail, so unauthorized users
                    // cannot see the photo underneath it.
                    if (!authorized) {
                        Image(
                            painter = painterResource(R.drawable.no_identity),
                            contentDescription = null,
                            modifier = Modifier.size(thumbWidth, thumbHeight),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // The strip needs a non-blank VIN (carVIN.show) and the caller's showVin flag;
                    // the text is the masked value from maskedVin.
                    if (carVIN.show && showVin) {
                        Row(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .fillMaxWidth()
                                .height(13.dp)
                                .background(colorResource(R.color.color_606060)),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = carVIN.value,
                                color = colorResource(R.color.color_FFFFFF),
                                fontSize = displayService.getFontSize(10f).sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = displayService.getFontSize(11f).sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }

                // weight(1f) lets the text column take whatever width the fixed-size thumbnail
                // leaves.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            // The report_tip badge is always drawn in front of the brand text; it
                            // does not depend on any item field.
                            Image(
                                painter = painterResource(R.drawable.report_tip),
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(end = 5.dp, bottom = 5.dp)
                                    .size(width = 45.dp, height = 13.dp),
                            )
                            // weight(1f) makes the brand text give way to the badge, so a long
                            // brand ends in an ellipsis instead of pushing the badge out.
                            Text(
                                text = brand,
                                modifier = Modifier.weight(1f),
                                color = colorResource(R.color.color_333333),
                                fontSize = displayService.getFontSize(15f).sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = displayService.getFontSize(18f).sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                        // The second title line holds the "<year>款 <model>" text from
                        // wholesaleModelText, cut to one line.
                        Text(
                            text = titleModels,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(end = 15.dp),
                            color = colorResource(R.color.color_333333),
                            fontSize = displayService.getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = displayService.getFontSize(18f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The spec row takes the remaining width, so a non-blank carLocation
                        // always stays visible on the right.
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A divider goes only between entries (index > 0), never before the
                            // first one, so a single entry shows without any separator.
                            info.forEachIndexed { index, it ->
                                if (index > 0) {
                                    VerticalDivider(
                                        modifier = Modifier
                                            .padding(horizontal = 5.dp)
                                            .height(12.5.dp),
                                        thickness = 0.5.dp,
                                        color = colorResource(R.color.color_F0F0F0),
                                    )
                                }
                                Text(
                                    text = it,
                                    color = colorResource(R.color.color_8B8B8B),
                                    fontSize = displayService.getFontSize(11f).sp,
                                    lineHeight = displayService.getFontSize(13f).sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                        }

                        if (item.carLocation.isNotBlank()) {
                            Text(
                                text = item.carLocation,
                                modifier = Modifier.padding(start = 8.dp),
                                color = colorResource(R.color.color_C40000),
                                fontSize = displayService.getFontSize(11f).sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = displayService.getFontSize(13f).sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                    // With showArrow set, SpaceBetween pushes the arrow to the far right. Without
                    // it, the arrow drawn for unauthorized users sits right after the tip image.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 2.5.dp),
                        horizontalArrangement = if (showArrow) Arrangement.SpaceBetween else Arrangement.Start,
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // Only authorized users see the price; wholesalePrice is shown as text
                        // with the "万" suffix in its own Text.
                        if (authorized) {
                            Row(
                                verticalAlignment = Alignment.Bottom,
                            ) {
                                Text(
                                    text = "一口价",
                                    modifier = Modifier.padding(end = 5.dp),
                                    color = colorResource(R.color.color_8B8B8B),
                                    fontSize = displayService.getFontSize(12f).sp,
                                    lineHeight = displayService.getFontSize(15f).sp,
                                )
                                Text(
                                    text = item.wholesalePrice,
                                    color = colorResource(R.color.color_C40000),
                                    fontSize = displayService.getFontSize(17f).sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = displayService.getFontSize(20f).sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                Text(
                                    text = "万",
                                    color = colorResource(R.color.color_C40000),
                                    fontSize = displayService.getFontSize(15f).sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = displayService.getFontSize(20f).sp,
                                )
                            }
                        } else {
                            Image(
                                painter = painterResource(R.drawable.noauth_tip2),
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(bottom = 1.5.dp)
                                    .size(width = 200.dp, height = 20.dp),
                            )
                        }
                        // The arrow shows when the caller asks for it or when the user is
                        // unauthorized, whatever showArrow says.
                        if (showArrow || !authorized) {
                            Icon(
                                symbol = "\ueac3",
                                iconSize = 13f,
                                iconColor = colorResource(R.color.color_A9A9A9),
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                    }
                    // Despite its name, showTimer only gates the status row: the order status text
                    // from orderTypeInfo and the completion label.
                    if (showTimer) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (orderType.desc.isNotBlank()) {
                                // Text is red when orderTypeInfo marks the status as danger, and
                                // green otherwise.
                                Text(
                                    text = orderType.desc,
                                    modifier = Modifier.padding(end = 15.dp),
                                    color = colorResource(if (orderType.danger) R.color.color_C40000 else R.color.color_00B26A),
                                    fontSize = displayService.getFontSize(12f).sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            // The completion label needs the exact wholesaleStatus "已完成" and
                            // isPublished. For example, the same status with isPublished=false
                            // shows nothing.
                            if (item.wholesaleStatus == "已完成" && isPublished) {
                                Text(
                                    text = "批发已完成",
                                    color = colorResource(R.color.color_C40000),
                                    fontSize = displayService.getFontSize(12f).sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(top = 15.dp),
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
            )
        }
        // The condition reduces to isPublished || showLoading, because !isPublished makes (!anim
        // || !isPublished) true. For example, isPublished=false, showLoading=false and anim=true
        // shows no GIF; anim never changes the result.
        if (!(!isPublished && !showLoading && (!anim || !isPublished))) {
            GifResourceImage(
                resId = R.drawable.wholesale_gif,
                modifier = Modifier.size(60.dp),
            )
        }
    }
}

/**
 * Same signature as WholesaleItem, and it delegates every argument to it unchanged.
 */
@Composable
fun Item(
    item: WholesaleBillDetail = WholesaleBillDetail(),
    anim: Boolean = true,
    showTimer: Boolean = true,
    showArrow: Boolean = false,
    cardWidth: Int = 0,
    itemWidth: Int = 750,
    showVin: Boolean = false,
    isPublished: Boolean = false,
    showLoading: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) = WholesaleItem(
    item = item,
    anim = anim,
    showTimer = showTimer,
    showArrow = showArrow,
    cardWidth = cardWidth,
    itemWidth = itemWidth,
    showVin = showVin,
    isPublished = isPublished,
    showLoading = showLoading,
    modifier = modifier,
    onClick = onClick,
)

/**
 * If the map's "data" entry reads as a map, all fields are taken from it; otherwise they are taken
 * from the map itself, so both wrapped and bare payloads parse. order stays null when asMap gives
 * null for "order".
 */
private fun Map<String, Any?>.toWholesaleBillDetail(): WholesaleBillDetail {
    val data = asMap(this["data"]) ?: this
    return WholesaleBillDetail(
        carImg = data["carImg"].toWholesaleImageInfo(),
        carImage = data["carImage"].toWholesaleImageInfo(),
        carVideo = asString(data["carVideo"]),
        billType = asString(data["billType"]),
        carType = asString(data["carType"]),
        carSystem = asString(data["carSystem"]),
        truckType = asString(data["truckType"]),
        carLocation = asString(data["carLocation"]),
        carVIN = asString(data["carVIN"]),
        isSignature = asBoolean(data["isSignature"]),
        order = asMap(data["order"])?.toWholesaleOrder(),
        firstLicenceDate = asString(data["firstLicenceDate"]),
        vehicleMileage = asString(data["vehicleMileage"]),
        truckActuator = asString(data["truckActuator"]),
        zuowei = asInt(data["zuowei"]),
        carInfoType = asString(data["carInfoType"]),
        trailerType = asString(data["trailerType"]),
        suspendType = asString(data["suspendType"]),
        axlesNumber = asString(data["axlesNumber"]),
        truckSeating = asString(data["truckSeating"]),
        carMotor = asString(data["carMotor"]),
        environmentalStandard = asString(data["environmentalStandard"]),
        wholesalePrice = asString(data["wholesalePrice"]),
        wholesaleStatus = asString(data["wholesaleStatus"]),
    )
}

/**
 * Only the handler's userId is kept from the nested "handler" map; when that map is absent, asLong
 * receives null.
 */
private fun Map<String, Any?>.toWholesaleOrder(): WholesaleOrder {
    val handler = asMap(this["handler"])
    return WholesaleOrder(
        handler = WholesaleOrderUser(userId = asLong(handler?.get("userId"))),
        result = asString(this["result"]),
        result2 = asString(this["result2"]),
        applyStatus = asString(this["applyStatus"]),
        orderStatus = asString(this["orderStatus"]),
        orderStatus2 = asString(this["orderStatus2"]),
    )
}

/**
 * The URL is chosen in this order: a non-blank "first", then the first non-blank "url" inside
 * "list", then asString of the raw value. For example, {"first":"",
 * "list":[{"url":""},{"url":"b.jpg"}]} yields "b.jpg".
 */
private fun Any?.toWholesaleImageInfo(): WholesaleImageInfo {
    val map = asMap(this)
    if (map != null) {
        val first = asString(map["first"])
        if (first.isNotBlank()) return WholesaleImageInfo(first = first)
        val list = map["list"].asListFirstUrl()
        if (list.isNotBlank()) return WholesaleImageInfo(first = list)
    }
    return WholesaleImageInfo(first = asString(this))
}

/**
 * Entries whose "url" is missing or blank are skipped; when none remain, orEmpty returns "" so
 * callers can test with isNotBlank.
 */
private fun Any?.asListFirstUrl(): String {
    return asListValue(this)
        .mapNotNull { item -> asString(asMap(item)?.get("url")).takeIf(String::isNotBlank) }
        .firstOrNull()
        .orEmpty()
}

/**
 * carImg is preferred over carImage, and a photo over a video. With no photo, the video URL gets
 * an OSS snapshot style so a frame stands in as the thumbnail; with neither, "" makes the
 * composable show the empty drawable.
 */
private fun WholesaleBillDetail.imageUrl(): String {
    val img = carImg.first.ifBlank { carImage.first }
    return when {
        img.isNotBlank() -> img.withOssStyle("style/suoluetu")
        carVideo.isNotBlank() -> carVideo.withOssStyle("video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast")
        else -> ""
    }
}

/**
 * billType becomes a "丨"-separated prefix unless it is blank or "二手车". For "卡车货车" items, "抵押车" is
 * shown as "不能过户车". For example, a "牵引车" truck with carSystem "S" gives "不能过户车丨牵引车 S".
 */
private fun WholesaleBillDetail.wholesaleCarSystem(): String {
    val firstPart = if (billType.isBlank() || billType == "二手车") "" else {
        val bt = if (carType == "卡车货车" && billType == "抵押车") "不能过户车" else billType
        "${bt}丨"
    }
    // Private cars skip truckType and are not trimmed. Other types are trimmed only at the ends,
    // so a blank truckType after a prefix still leaves the inner space.
    if (carType == "私家车") return firstPart + carSystem
    return (firstPart + truckType + " " + carSystem).trim()
}

/**
 * A title without a space is returned unchanged. Otherwise the text before the first "款" loses its
 * last four characters (the year). For example, "BrandX 2020款 Y" gives "BrandX " with its trailing
 * space, and a blank result falls back to the full title.
 */
private fun String.wholesaleBrandText(): String {
    val parts = if (contains(" ")) split("款") else emptyList()
    // split always yields at least one element, so parts is non-empty whenever the title contains
    // a space; without any "款", the last four characters of the whole title are dropped.
    val name = if (parts.isNotEmpty()) parts[0].dropLast(4.coerceAtMost(parts[0].length)) else this
    return name.ifBlank { this }
}

// Builds "<year>款 <model>" from a title such as "<brand> <year>款 <model>"
private fun String.wholesaleModelText(): String {
    if (contains("款")) {
        // base is the four characters just before the first "款". Only mm[1] is used as the model,
        // except in the "改" case, where mm[2] is appended.
        val mm = split("款")
        if (mm.size > 1) {
            var series = mm[1]
            // A title like "B 2020款 改款 X" splits into ["B 2020", " 改", " X"], so series becomes
            // "改款 X" and the result is "2020款 改款 X".
            if (series == " 改" || series == "改") {
                series = "改款" + (mm.getOrNull(2) ?: "")
            }
            val base = mm[0].takeLast(4)
            // When the model contains "万", its last space-separated token is dropped. For example,
            // " 1.5T 12.5万" becomes "1.5T", giving "2020款 1.5T".
            if (series.contains("万")) {
                return base + "款 " + series.trim().split(" ").dropLast(1).joinToString(" ")
            }
            // series is not trimmed here, so a leading space in mm[1] follows the "款 " separator
            // and produces a double space.
            return base + "款 " + series
        }
    }
    return this
}

private fun WholesaleBillDetail.maskedVin(): WholesaleVinInfo {
    val vin = carVIN
    if (vin.isBlank()) return WholesaleVinInfo()
    // VINs longer than 9 characters keep their first 3 and last 6 characters around "***". For
    // example, a 17-character VIN keeps 9 of its characters, and a 10-character VIN has its single
    // middle character replaced; VINs of 9 or fewer characters are shown in full.
    val masked = if (vin.length > 9) vin.replaceRange(3, vin.length - 6, "***") else vin
    return WholesaleVinInfo(true, masked)
}

/**
 * The default info is returned when there is no order, when the bill is not a signature bill, when
 * both results are "失败", or when the current user is the order handler. Only then are the status
 * pairs matched.
 */
private fun WholesaleBillDetail.orderTypeInfo(): WholesaleOrderTypeInfo {
    val order = this.order ?: return WholesaleOrderTypeInfo()
    if (!isSignature) return WholesaleOrderTypeInfo()
    val userId = userService.user.userId
    val isHandler = order.handler.userId == userId
    if (order.result == "失败" && order.result2 == "失败") return WholesaleOrderTypeInfo()
    if (isHandler) return WholesaleOrderTypeInfo()
    return when {
        // A rejected applyStatus is checked first and is the only case flagged as danger (red); it
        // wins over any orderStatus pair.
        order.applyStatus == "已拒绝" -> WholesaleOrderTypeInfo("卖家已拒签", true)
        order.orderStatus == "进行中" && order.orderStatus2 == "已完成" -> WholesaleOrderTypeInfo("等待卖家评价中...")
        order.orderStatus == "进行中" && order.orderStatus2 == "进行中" -> WholesaleOrderTypeInfo("等待验车/过户中...")
        order.orderStatus == "进行中" && order.orderStatus2 == "未完成" -> WholesaleOrderTypeInfo("等待您签字中...")
        // Both pairs that start with "未完成" show the same waiting text; any pair not listed falls
        // back to the default, which hides the status text.
        order.orderStatus == "未完成" && order.orderStatus2 == "未完成" -> WholesaleOrderTypeInfo("等待卖家签字中...")
        order.orderStatus == "未完成" && order.orderStatus2 == "进行中" -> WholesaleOrderTypeInfo("等待卖家签字中...")
        else -> WholesaleOrderTypeInfo()
    }
}

/**
 * Entries are appended in a fixed order: licence date (omitted for "新车"), then fields for the car
 * type, then the seat count, then the emission standard. For example, a private car with every
 * field set gives date, mileage, seats (if shown) and the standard.
 */
private fun WholesaleBillDetail.specParts(): List<String> {
    val list = mutableListOf<String>()
    if (firstLicenceDate.isNotBlank() && billType != "新车") list.add(firstLicenceDate)
    if (carType == "私家车") {
        if (vehicleMileage.isNotBlank()) list.add(vehicleMileage)
    } else if (carType == "卡车货车" && isTruckActuatorType(truckType)) {
        if (vehicleMileage.isNotBlank()) list.add(vehicleMileage)
        if (truckActuator.isNotBlank()) list.add(truckActuator)
    } else if (carType == "卡车货车" && truckType == "挂车") {
        if (trailerType.isNotBlank()) list.add(trailerType)
        if (suspendType.isNotBlank()) list.add(suspendType)
        if (axlesNumber.isNotBlank()) list.add(axlesNumber)
    } else if (carType == "卡车货车" && (truckType == "面包车/轻客" || truckType == "皮卡")) {
        if (vehicleMileage.isNotBlank()) list.add(vehicleMileage)
        if (truckType == "面包车/轻客" && truckSeating.isNotBlank()) list.add(truckSeating)
    } else if (carType == "摩托车") {
        if (carMotor.isNotBlank()) list.add(carMotor)
    }
    if (shouldShowSeat()) list.add("${zuowei}座")
    if (environmentalStandard.isNotBlank()) list.add(environmentalStandard)
    return list
}

/**
 * Seats show only for private cars with a positive count other than 5, and a manual ("手动")
 * two-seater is also hidden. For example, zuowei=7 gives "7座", while zuowei=0 or 5 adds nothing.
 */
private fun WholesaleBillDetail.shouldShowSeat(): Boolean {
    return zuowei > 0 && zuowei != 5 && carType == "私家车" && !(carInfoType == "手动" && zuowei == 2)
}

/**
 * These truck types share the mileage plus truckActuator spec layout in specParts.
 */
private fun isTruckActuatorType(truckType: String): Boolean {
    return truckType == "牵引车" || truckType == "载货车" || truckType == "自卸车" || truckType == "搅拌车" || truckType == "专用车"
}

/**
 * A blank URL stays "". Otherwise the x-oss-process parameter is joined with "&" when the URL
 * already has a query, and with "?" when it does not; for example, "a.jpg" becomes
 * "a.jpg?x-oss-process=style/suoluetu". The style is not URL-encoded.
 */
private fun String.withOssStyle(style: String): String {
    if (isBlank()) return ""
    val separator = if (contains("?")) "&" else "?"
    return "$this${separator}x-oss-process=$style"
}
