/*
 * Renders one shop listing as a clickable card row: a fixed-size cover image on the left, then a
 * title, a one-line summary with location, and prices for stock items. Item forwards to
 * CustomerShopItem, which sizes the card from itemWidth, drops repeated taps, and hands the same
 * ShopItemData and status string to the cover and content composables. Those read the data only
 * through private extension helpers, which trim fields and pick text, images and corner badges by
 * bill type, vehicle type and status. ShopCar.toCustomerShopItemData builds the ShopItemData from
 * a backend model and first reduces its image field to a single URL.
 */
package cn.valrorio.book.pages.book.customer.customer.components.shop_item

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.displayService

import kotlinx.coroutines.delay

/**
 * 列表项 - 卡片样式
 */
@Composable
fun Item(
    data: ShopItemData = ShopItemData(),
    status: String = "库存",
    itemWidth: Float = 700.0f,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    processLongImage: Boolean = false
) {
    // Every argument goes to CustomerShopItem unchanged, so both entry points render the same
    // card.
    CustomerShopItem(
        data = data,
        status = status,
        itemWidth = itemWidth,
        modifier = modifier,
        onClick = onClick,
        processLongImage = processLongImage
    )
}

/**
 * 顾客 App 适配的 shopItem
 *
 * 结构：封面 + 标题 + 摘要行 + 底部价格信息。
 */
@Composable
fun CustomerShopItem(
    data: ShopItemData = ShopItemData(),
    status: String = "库存",
    itemWidth: Float = 700.0f,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    processLongImage: Boolean = false
) {
    // 局部辅助标志，卡片点击后短暂屏蔽重复点击，避免快速双击导致重复跳转。
    var navigateFlag by remember { mutableStateOf(false) }
    // Keep the latest click callback without recreating the click handler.
    val currentOnClick by rememberUpdatedState(onClick)

    // The effect is keyed on navigateFlag, so it restarts each time the flag changes; only the
    // true case waits, and resetting to false restarts it once more with nothing to do.
    LaunchedEffect(navigateFlag) {
        if (navigateFlag) {
            // Taps that arrive within these 200 ms after an accepted tap are ignored by
            // onClickAction.
            delay(200)
            navigateFlag = false
        }
    }

    // Passed with indication = null, so the card shows no ripple or press highlight.
    val source = remember { MutableInteractionSource() }
    // The handler reads navigateFlag through the state delegate when it runs, so it sees the
    // current value even though the lambda itself is remembered.
    val onClickAction = remember(currentOnClick) {
        {
            if (!navigateFlag) {
                // The flag is set before the callback runs, so a second tap that arrives during
                // the callback is already blocked.
                navigateFlag = true
                currentOnClick()
            }
        }
    }

    // The container is half of itemWidth, so the default 700 gives 350 dp; the text column gets
    // 255 dp only when itemWidth is exactly 700, and 225 dp otherwise.
    val computedContainerWidth = calcContainerWidth(itemWidth = itemWidth)
    val computedBoxWidth = calcBoxWidth(itemWidth = itemWidth)

    Column(
        modifier = modifier
            .width(computedContainerWidth.dp)
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClickAction
            )
    ) {
        // At the default width the row holds 10 dp padding, the 70 dp cover, 5 dp padding and 255
        // dp of content, which is 340 dp inside the 350 dp container.
        Row(
            modifier = Modifier
                .width(computedContainerWidth.dp)
                .padding(top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // 左侧车辆图片
            ShopItemCover(
                data = data,
                status = status,
                processLongImage = processLongImage
            )
            // 右侧卡片内容
            ShopItemContent(
                data = data,
                status = status,
                boxWidth = computedBoxWidth
            )
        }

        // A 0.5 dp divider closes every card; the Column gives it the container width.
        HorizontalDivider(
            thickness = 0.5f.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}


// region 左侧图片
/**
 * 左侧图片
 */
@Composable
private fun ShopItemCover(data: ShopItemData, status: String, processLongImage: Boolean) {
    // The frame is a fixed 70 x 52.5 dp (4:3), and the Box stacks its children in order, so the
    // corner badge is drawn over the image.
    Box(
        modifier = Modifier
            .padding(start = 10.dp)
            .size(width = 70.dp, height = 52.5f.dp)
    ) {
        val imageUrl = data.imageUrl()
        // A blank URL, including the "" produced for unrecognised image values, shows the bundled
        // empty placeholder and loads nothing.
        if (imageUrl.isBlank()) {
            Image(
                painter = painterResource(id = R.drawable.empty),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // In long-image mode the original URL is kept; otherwise thumbnailUrl appends its
            // style query, but only when the URL has no query yet.
            ImageThumb(
                src = if (processLongImage) imageUrl else imageUrl.thumbnailUrl(),
                imageWidth = 70.dp,
                imageHeight = 52.5f.dp,
                imageBorderRadius = 0.dp,
                objectFit = ContentScale.Crop,
                processLongImage = processLongImage
            )
        }

        // The badge is drawn last, so it overlaps the top-left corner of the image; null means
        // this status and bill type get no badge.
        data.cornerImageRes(status)?.let { cornerImageRes ->
            Image(
                painter = painterResource(id = cornerImageRes),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .size(data.cornerImageSize(status).dp)
            )
        }
    }
}
// endregion


// region 中间内容卡片
/**
 * 中间内容卡片
 */
@Composable
private fun ShopItemContent(data: ShopItemData, status: String, boxWidth: Float) {
    // The title and summary take their width from boxWidth rather than filling the row, so they
    // depend on calcBoxWidth.
    Column(
        modifier = Modifier
            .padding(start = 5.dp)
            .width(boxWidth.dp)
    ) {
        // 标题：单据类型 + 车型 + 车系。
        val title = data.carSystemTitle()
        Text(
            text = title,
            modifier = Modifier.width(boxWidth.dp),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(13.0f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = displayService.getFontSize(14.0f).sp
        )

        // 摘要：按车辆类型展示后台返回的车况和配置字段。
        val meta = data.metaParts().joinToString(" ｜ ")
        // Items built by toCustomerShopItemData keep location at its default "", so for them
        // locationText falls back to carLocation; the summary row is skipped only when both meta
        // and location are blank.
        val location = data.locationText()
        if (meta.isNotBlank() || location.isNotBlank()) {
            Row(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .width(boxWidth.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Because of weight(1f), the location is measured first and meta gets the
                // remaining width, on one line with an ellipsis.
                Text(
                    text = meta,
                    modifier = Modifier.weight(1.0f),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(11.0f).sp,
                    lineHeight = displayService.getFontSize(12.0f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (location.isNotBlank()) {
                    // The location is capped at 40% of the box, for example 255 × 0.4 = 102 dp, so
                    // a long location cannot push meta out of the row.
                    Text(
                        text = location,
                        modifier = Modifier.widthIn(max = (boxWidth * 0.4f).dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(11.0f).sp,
                        lineHeight = displayService.getFontSize(12.0f).sp,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        // 底部信息：外接价 + 底价
        Row(
            modifier = Modifier.width(boxWidth.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // Prices appear only when status trims to 库存; for any other status this row stays
            // empty.
            if (status.isStockStatus()) {
                ShopItemPrice(data = data)
            }
        }
    }
}

// region 底部信息
/**
 * 底部信息：展示外接价和底价。
 */
@Composable
private fun ShopItemPrice(data: ShopItemData) {
    // FlowRow lets the floor price wrap below the external price when the two do not fit on one
    // line.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        val externalPrice = data.externalBiddingPrice.trim()
        Row(verticalAlignment = Alignment.Bottom) {
            // A blank price shows 暂未标价 and the literal "-1" shows 面议; any other value is shown as
            // given and followed by 万, so "12.5" renders as 12.5万.
            when {
                externalPrice.isBlank() -> {
                    PriceText(text = "暂未标价", fontSize = 12.0f)
                }

                externalPrice == "-1" -> {
                    PriceText(text = "面议", fontSize = 12.0f)
                }

                else -> {
                    // The 14 sp figure is moved down 1.5 dp relative to the 12 sp unit beside it
                    // in this bottom-aligned row.
                    PriceText(text = externalPrice, fontSize = 14.0f, modifier = Modifier.offset(y = 1.5f.dp))
                    PriceText(text = "万", fontSize = 12.0f, modifier = Modifier.padding(start = 1.5f.dp))
                }
            }
        }

        // The floor-price row is left out when the field is blank; otherwise it shows 底价, the
        // trimmed value, then 万.
        if (data.floorPrice.trim().isNotBlank()) {
            Row(verticalAlignment = Alignment.Bottom) {
                FloorPriceText(text = "底价", fontSize = 12.0f)
                FloorPriceText(
                    text = data.floorPrice.trim(),
                    fontSize = 14.0f,
                    modifier = Modifier.offset(y = 1.5f.dp)
                )
                FloorPriceText(text = "万", fontSize = 12.0f, modifier = Modifier.padding(start = 1.5f.dp))
            }
        }
    }
}

/**
 * 外接价文本
 */
@Composable
private fun PriceText(text: String, fontSize: Float, modifier: Modifier = Modifier) {
    // Font sizes pass through displayService.getFontSize before becoming sp, and the line height
    // is fixed at the scaled 15, so the 12 and 14 sizes share one line height.
    Text(
        text = text,
        modifier = modifier,
        color = colorResource(R.color.color_C40000),
        fontSize = displayService.getFontSize(fontSize).sp,
        fontWeight = FontWeight.Bold,
        lineHeight = displayService.getFontSize(15.0f).sp
    )
}

/**
 * 底价文本
 */
@Composable
private fun FloorPriceText(text: String, fontSize: Float, modifier: Modifier = Modifier) {
    // The layout is the same as PriceText; only the colour differs.
    Text(
        text = text,
        modifier = modifier,
        color = colorResource(R.color.color_279F45),
        fontSize = displayService.getFontSize(fontSize).sp,
        fontWeight = FontWeight.Bold,
        lineHeight = displayService.getFontSize(15.0f).sp
    )
}
// endregion

fun ShopCar.toCustomerShopItemData(): ShopItemData =
    ShopItemData(
        carImg = ShopItemImage(first = firstImage()),
        billType = billType,
        isNew = isNew,
        isEarnestMoney = isEarnestMoney,
        carType = carType,
        truckType = truckType,
        carSystem = carSystem,
        firstLicenceDate = firstLicenceDate,
        vehicleMileage = vehicleMileage,
        truckActuator = truckActuator,
        trailerType = trailerType,
        suspendType = suspendType,
        axlesNumber = axlesNumber,
        truckSeating = truckSeating,
        carMotor = carMotor,
        carLocation = carLocation,
        externalBiddingPrice = externalBiddingPrice,
        floorPrice = floorPrice
    )

/**
 * The mapper has already reduced the image to a single string, so only trimming is left here.
 */
private fun ShopItemData.imageUrl(): String = carImg.first.trim()

private fun ShopItemData.carSystemTitle(): String {
    // Fields are trimmed before they are compared, so spaces around backend values do not change
    // which branch matches.
    val bill = billType.trim()
    val type = carType.trim()
    val truck = truckType.trim()
    val system = carSystem.trim()
    // 二手车不加前缀，卡车货车的抵押车显示为不能过户车
    val prefix = if (bill.isNotBlank() && bill != "二手车") {
        // Bill 抵押车 on type 卡车货车 gives the fixed 不能过户车 prefix; bill 新车 on any type gives "新车 " plus
        // the escaped character; a blank bill or 二手车 gives no prefix.
        if (type == "卡车货车" && bill == "抵押车") "不能过户车\u4e28" else "$bill \u4e28"
    } else {
        ""
    }
    // Every type other than 私家车 and 摩托车, including a blank type, puts truckType before the series;
    // for example, no prefix, truck 牵引车 and system X give "牵引车 X".
    if (type != "私家车" && type != "摩托车") {
        // trim only removes spaces at the outer ends: a blank prefix and truck leave just the
        // system, but a prefix with a blank truck keeps the inner space.
        return "$prefix$truck $system".trim()
    }
    return "$prefix$system".trim()
}

private fun ShopItemData.metaParts(): List<String> {
    val parts = mutableListOf<String>()
    val bill = billType.trim()
    val type = carType.trim()
    val truck = truckType.trim()
    // The first licence date is shown for every bill type except 新车.
    if (firstLicenceDate.trim().isNotBlank() && bill != "新车") {
        parts.add(firstLicenceDate.trim())
    }
    when {
        // The branches are checked in order and at most one runs, so each vehicle adds only the
        // fields of its first matching category; a type that matches none adds nothing beyond the
        // date.
        type == "私家车" -> {
            parts.add(vehicleMileage.trim())
        }

        // The five truck types listed in showTruckActuator add the mileage and truckActuator.
        type == "卡车货车" && showTruckActuator() -> {
            parts.add(vehicleMileage.trim())
            parts.add(truckActuator.trim())
        }

        // A 挂车 adds no mileage; it shows trailerType, suspendType and axlesNumber instead.
        type == "卡车货车" && truck == "挂车" -> {
            parts.add(trailerType.trim())
            parts.add(suspendType.trim())
            parts.add(axlesNumber.trim())
        }

        type == "卡车货车" && showTruckVanOrPickup() -> {
            parts.add(vehicleMileage.trim())
            // Seating is added only for 面包车/轻客, so a 皮卡 shows the mileage alone.
            if (truck == "面包车/轻客") {
                parts.add(truckSeating.trim())
            }
        }

        type == "摩托车" -> {
            parts.add(carMotor.trim())
        }
    }
    // Blank values are dropped here rather than at each add, so a 私家车 with an empty mileage yields
    // only the date.
    return parts.filter { it.isNotBlank() }
}

// 优先使用 location，为空时回退到 carLocation
private fun ShopItemData.locationText(): String =
    location.trim().ifBlank { carLocation.trim() }

private fun String.thumbnailUrl(): String {
    val url = trim()
    // A URL that already has a query string is left unchanged, so the style parameter is never
    // appended twice; a blank input stays blank.
    return if (url.isNotBlank() && !url.contains("?")) "$url?x-oss-process=style/suoluetu" else url
}

private fun ShopItemData.showTruckActuator(): Boolean =
    when (truckType.trim()) {
        "专用车", "搅拌车", "牵引车", "自卸车", "载货车" -> true
        else -> false
    }

private fun ShopItemData.showTruckVanOrPickup(): Boolean =
    truckType.trim() == "面包车/轻客" || truckType.trim() == "皮卡"

/**
 * The badges are checked in priority order and the first match wins: a stock 新车 gets new_car,
 * other stock items flagged isNew get new_add, and sold items without earnest money get
 * store_sold.
 */
private fun ShopItemData.cornerImageRes(status: String): Int? {
    if (status.isStockStatus() && billType.trim() == "新车") {
        return R.drawable.new_car
    }
    if (status.isStockStatus() && isNew && billType.trim() != "新车") {
        return R.drawable.new_add
    }
    // Both 已售 and 已售出 count as sold; a sold item with isEarnestMoney true gets no badge.
    if (status.isSoldStatus() && !isEarnestMoney) {
        return R.drawable.store_sold
    }
    return null
}

/**
 * This must stay in step with cornerImageRes: only the new_car badge is 26 dp, and every other
 * badge is 25 dp.
 */
private fun ShopItemData.cornerImageSize(status: String): Float =
    if (status.isStockStatus() && billType.trim() == "新车") 26.0f else 25.0f

private fun String.isStockStatus(): Boolean = trim() == "库存"

private fun String.isSoldStatus(): Boolean {
    val value = trim()
    return value == "已售" || value == "已售出"
}

/**
 * carImg may be an ImageList or a plain String; any other value, including null, becomes "", which
 * the cover shows as the placeholder.
 */
private fun ShopCar.firstImage(): String =
    when (val raw = carImg) {
        is ImageList -> raw.first
        is String -> raw
        else -> ""
    }.trim()

// endregion

private fun calcContainerWidth(itemWidth: Float): Float = itemWidth * 0.5f

private fun calcBoxWidth(itemWidth: Float): Float =
    if (itemWidth.isWideItem()) 255.0f else 225.0f

/**
 * This is an exact float comparison, so only 700f counts as wide; 699.9f or 720f gets the 225 dp
 * box.
 */
private fun Float.isWideItem(): Boolean = this == 700.0f

// region 渲染数据

/**
 * ShopItem 渲染数据
 *
 * carImg 可能是列表或单图字符串，这里先整理成 first。
 */
data class ShopItemData(
    val carImg: ShopItemImage = ShopItemImage(),
    val billType: String = "",
    val isNew: Boolean = false,
    val isEarnestMoney: Boolean = false,
    val carType: String = "",
    val truckType: String = "",
    val carSystem: String = "",
    val firstLicenceDate: String = "",
    val vehicleMileage: String = "",
    val truckActuator: String = "",
    val trailerType: String = "",
    val suspendType: String = "",
    val axlesNumber: String = "",
    val truckSeating: String = "",
    val carMotor: String = "",
    val location: String = "",
    val carLocation: String = "",
    val externalBiddingPrice: String = "",
    val floorPrice: String = ""
)
// endregion
