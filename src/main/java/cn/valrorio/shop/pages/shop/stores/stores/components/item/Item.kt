/*
 * Renders one vehicle card in a store list from a loosely typed parameter map: a 4:3 thumbnail
 * with corner badges and a video icon, title lines, an info line, a price row and an optional
 * deposit stamp laid over the card. ShopStoresComponentsItemPage pulls the ShopCar, tab status and
 * fuzzy price type out of the map and passes them down to CarImageBox and CarContent, which split
 * into title, info and price composables. The ShopCar extensions at the bottom build the text
 * those composables show. They pick the image URL, compose the series text and split it into two
 * title lines, decide which truck fields apply, and mask the price. Taps go through handleClick,
 * which shares one remembered flag per card to drop repeat taps for 200 ms.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.ImageThumb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage
import org.json.JSONObject

// ================================================================================
// 主组件：卡片整体结构
// ================================================================================
/**
 * 车辆列表项卡片组件
 *
 * 包含：图片区域 + 车辆信息 + 保证金标识
 *
 * @param params 参数Map
 * @param onBack 返回回调
 * @param onNavigate 导航回调
 */
@Composable
fun ShopStoresComponentsItemPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Fields may arrive nested under "data" or directly at the top level of params. When "data" is
    // not a map, params itself is read as the item.
    val item = remember(params) { params["data"].asMap() ?: params }
    // A missing or unconvertible "item" falls back to an empty ShopCar, so the rest of the card
    // can still render.
    val car = remember(params) { item["item"].asShopCar() ?: ShopCar() }
    // status is compared against the literal tab titles 库存 and 已售 in CarImageBox; 库存 is passed as
    // the fallback.
    val status = remember(params) { item["status"].asString("库存") }
    // Clamping keeps the value inside the cases rawPrice knows about: 7 becomes 3 and -2 becomes
    // 0.
    val fuzzyPriceType = remember(params) { item["fuzzyPriceType"].asInt().coerceIn(0, 3) }
    // This is read on every recomposition rather than remembered, so a parent can keep the card
    // highlighted while it navigates.
    val navigationPressed = item["navigationPressed"].asBoolean()
    // The safe cast yields null when the entry is absent or is not a no-arg function. A tap then
    // does nothing visible, though handleClick still sets its flag.
    val onItemClick = remember(params) {
        item["onItemClick"] as? (() -> Unit)
    }

    // 协程作用域，用于在非 Composable 的点击回调中启动挂起函数
    val coroutineScope = rememberCoroutineScope()

    // The same source feeds clickable and the pressed-state read below, so the row's colour
    // follows the finger while the default ripple is disabled.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Remembered per card, so the debounce survives recomposition but is not shared with other
    // cards.
    val navigateFlag = remember { mutableStateOf(false) }

    // 卡片整体容器
    Box(
        modifier = Modifier
            .fillMaxWidth()
            // 卡片背景色
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // With indication set to null, this background swap is the only visual press feedback.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // 背景色：按压或 navigationPressed 时为按压色，默认白色
                .background(
                    if (isPressed || navigationPressed) {
                        colorResource(R.color.color_pressed)
                    } else {
                        colorResource(R.color.color_FFFFFF)
                    }
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) { handleClick(onItemClick, coroutineScope, navigateFlag) }

                // 上下内边距 15dp
                .padding(
                    top = 15.dp,
                    bottom = 15.dp
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The thumbnail column has a fixed width, while CarContent takes the remaining width
            // through weight(1f).
            CarImageBox(car, status)

            // 车辆信息区域
            CarContent(
                car,
                status,
                fuzzyPriceType,
                Modifier.weight(1f)
            )
        }

        // ========================================
        // 底部分割线
        // ========================================
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomStart),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_F0F0F0)
        )

        // ========================================
        // 保证金标识
        // ========================================
        if (showDepositLabel(car)) {
            // The offset is measured from the Box's top-start corner, so the stamp sits at a fixed
            // position over the text column, not in the layout flow.
            Image(
                painter = painterResource(id = depositImageRes(car)),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = 188.75.dp, y = 27.5.dp)
                    .size(72.5.dp)
            )
        }
    }
}

/**
 * Same query strings as the literals used in imageModel; they are appended to image and video URLs
 * to request a thumbnail or a video frame.
 */
private const val OSS_THUMB_STYLE = "x-oss-process=style/suoluetu"
private const val VIDEO_SNAPSHOT_STYLE = "x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"

/**
 * Read the debounce flag.
 */
private fun navigateFlagValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Write the debounce flag.
 */
private fun setNavigateFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * 处理点击，包含 200ms 防抖与导航标志管理
 */
private fun handleClick(
    onClick: (() -> Unit)?,
    scope: CoroutineScope,
    flag: MutableState<Boolean>
) {
    // A second tap inside the 200 ms window returns here without invoking the callback.
    if (flag.value) return
    // Set before the callback runs, so a re-entrant tap triggered during navigation is also
    // ignored.
    flag.value = true
    onClick?.invoke()
    // The reset runs in the composition's scope; if the card leaves composition first, the
    // coroutine is cancelled together with the flag's owner.
    scope.launch {
        delay(200)
        flag.value = false
    }
}

/**
 * Lays out the thumbnail column; currentTabTitle receives the status string from the page.
 */
@Composable
private fun CarImageBox(
    car: ShopCar,
    currentTabTitle: String
) {
    // The width of 125 dp matches the thumbnail, and the height of 93.75 dp is 125 × 0.75, giving
    // a 4:3 frame.
    Column(
        modifier = Modifier
            .padding(start = 15.dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
            .width(125.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The outer box anchors the corner badges top-start, and the inner box centres the play
        // icon over the thumbnail.
        Box(modifier = Modifier.size(width = 125.dp, height = 93.75.dp), contentAlignment = Alignment.TopStart) {
            Box(modifier = Modifier.size(width = 125.dp, height = 93.75.dp), contentAlignment = Alignment.Center) {
                // The value from imageModel is either a URL string or a drawable id, and
                // ImageThumb receives it as-is.
                ImageThumb(
                    src = car.imageModel(),
                    imageWidth = 125.dp,
                    imageHeight = 93.75.dp,
                    imageBorderRadius = 5.dp,
                    objectFit = ContentScale.Crop
                )
                // The 30 dp play icon is drawn above the image only when hasVideo says so.
                if (hasVideo(car)){
                    Image(
                        painter = painterResource(R.drawable.audio_play),
                        contentDescription = null,
                        modifier = Modifier
                            .size(30.dp)
                    )
                }
            }


            // 角标：
            // - 新车角标：仅库存 Tab 且单据类型为新车时显示
            // - 新增角标：仅在“库存”Tab下显示（非新车时显示“新增”）
            // - 已售角标：仅已售 Tab 显示；若定金字段为真则不显示（否则显示）
            when {
                // The branches are tried in order and only the first match draws a badge. A 库存
                // card whose billType is 新车 therefore never also gets the new_add badge.
                currentTabTitle == "库存" && car.billType == "新车" -> {
                    Image(
                        painter = painterResource(R.drawable.new_car),
                        contentDescription = null,
                        modifier = Modifier.size(33.dp)
                    )
                }
                // Needs both the isNew flag and a non-新车 billType; other tabs show no badge from
                // this branch.
                currentTabTitle == "库存" && car.isNew && car.billType != "新车" -> {
                    Image(
                        painter = painterResource(R.drawable.new_add),
                        contentDescription = null,
                        modifier = Modifier.size(35.dp)
                    )
                }
                // On the 已售 tab the sold stamp is hidden when isEarnestMoney is true.
                currentTabTitle == "已售" && !car.isEarnestMoney -> {
                    Image(
                        painter = painterResource(R.drawable.store_sold),
                        contentDescription = null,
                        modifier = Modifier.size(50.dp)
                    )
                }
            }
        }
    }
}

/**
 * The parameters s and i are forwarded unchanged to CarPriceLine as status and fuzzyPriceType.
 */
@Composable
private fun CarContent(car: ShopCar, s: String, i: Int, modifier: Modifier = Modifier) {
    // The minimum height of 93.75 dp equals the thumbnail height, and SpaceBetween pushes the
    // price row to the bottom edge of that area.
    Column(
        modifier = modifier.padding(start = 10.dp, end = 15.dp)
            .heightIn(min = (125f * 0.75f).dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CarTitle(car)

            CarInfoLine(car)
        }

        CarPriceLine(car, s, i)
    }
}

/**
 * Picks one of two title layouts depending on hasReport.
 */
@Composable
private fun CarTitle(car: ShopCar) {
    // With a report the title is split into two rows: the badge plus pinpai on one line, then
    // chexing on up to two lines. Without a report, the full carSystemText is shown in one block.
    if (hasReport(car)) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.report_tip),
                    contentDescription = null,
                    modifier = Modifier.padding(end = 5.dp)
                        .offset(y = 1.dp)
                        .size(width = 45.dp, height = 13.dp)
                )
                // weight(1f) lets the brand text take the width left beside the 45 dp badge and
                // ellipsize within it.
                TitleText(car.pinpai(), modifier = Modifier.weight(weight = 1f), maxLines = 1)
            }
            TitleText(car.chexing(), modifier = Modifier.fillMaxWidth(), maxLines = 2)

        }
    } else {
        // The minimum height of 36 dp equals two 18 sp lines before display scaling, so short
        // titles still reserve two lines.
        TitleText(
            car.carSystemText(),
            modifier = Modifier.fillMaxWidth().heightIn(36.dp), maxLines = 2
        )
    }
}

@Composable
private fun TitleText(s: String, modifier: Modifier = Modifier, maxLines: Int) {
    // Both font size and line height go through the display service's getFontSize, so they scale
    // together.
    Text(
        text = s,
        modifier,
        colorResource(R.color.color_333333),
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
        lineHeight = getDisplayService().getFontSize(18f).sp,
        overflow = TextOverflow.Ellipsis,
        softWrap = true,
        maxLines = maxLines,
    )
}

/*
 卡车信息行：上牌时间、按车身类型显示的参数，最后是车源位置
 */
@Composable
internal fun TruckCarInfoLine(car: ShopCar) {
    // The licence date and location are always considered, and the middle fields depend on the
    // first truckType group that matches. When no group matches, only the trailing separator and
    // location follow the date.
    Row(modifier = Modifier.fillMaxWidth().padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        // 上面
        if (car.showFirstLicenceDate()) { // 上牌时间
            InfoText(text = car.firstLicenceDate)
            VerticalLine()
        }

        // The truck types listed in truckType1 show the mileage and actuator fields.
        if (car.truckType1()) { // 里程表， 执行器
            Row(verticalAlignment = Alignment.CenterVertically) {
                InfoText(text = car.vehicleMileage)
                VerticalLine()

                InfoText(text = car.truckActuator)
            }

        } else if (car.truckType2()) { // 挂车类型 悬挂类型 轴数
            Row(verticalAlignment = Alignment.CenterVertically) {
                InfoText(text = car.trailerType)
                VerticalLine()
                InfoText(text = car.suspendType)
                VerticalLine()
                InfoText(text = car.axlesNumber)
            }

        } else if (car.truckType3()) { // 里程表，面包车/轻客 另显示座位数
            Row(verticalAlignment = Alignment.CenterVertically) {
                InfoText(text = car.vehicleMileage) // 里程表
                // Within the truckType3 group, seating is shown only for the literal 面包车/轻客, not
                // for 皮卡.
                if (car.truckType == "面包车/轻客") {
                    VerticalLine()
                    InfoText(text = car.truckSeating, singleLine = true)
                }
            }
        }

        // 下面固定
        VerticalLine()
        // 车源位置
        InfoText(text = car.carLocation, modifier = Modifier.weight(1f), singleLine = true)
    }
}

/**
 * Shows the same date and location layout as the truck line, with the power source in the middle.
 */
@Composable
internal fun MotorCarInfoLine(car: ShopCar) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        if (car.showFirstLicenceDate()) {
            InfoText(text = car.firstLicenceDate)
            VerticalLine()
        }

        // 动力来源
        InfoText(text = car.carMotor)
        // Passing 1f draws this separator at 1 dp, twice the default 0.5 dp width.
        VerticalLine(1f)

        // 车源位置
        InfoText(text = car.carLocation, modifier = Modifier.weight(1f), singleLine = true)
    }
}

/**
 * With singleLine the text stops at one line with an ellipsis. Otherwise it may wrap to any number
 * of lines and is clipped to its bounds.
 */
@Composable
internal fun InfoText(text: String, modifier: Modifier = Modifier, singleLine: Boolean = false
) { Text(text = text, modifier = modifier, color = colorResource(R.color.color_8B8B8B),
fontSize = getDisplayService().getFontSize(12f).sp, lineHeight = 13.sp,
overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
maxLines = if (singleLine) 1 else Int.MAX_VALUE) }


//竖线
@Composable
internal fun VerticalLine(thickness : Float = .5f) = Box(
    modifier = Modifier
        .padding(horizontal = 5.dp)
        .size(width = thickness.dp, height = 12.5.dp)
        .background(color = colorResource(R.color.color_DCDCDC))
)

// 只有 billId 不为 0 时显示价格
@Composable
private fun CarPriceLine(item : ShopCar, status : String, fuzzyPriceType : Int) = Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically){


    Row( verticalAlignment = Alignment.CenterVertically){
        // When billId is 0 the outer row stays empty, so the bottom of the card shows no price.
        if ((item.billId != 0)){
            PriceContent(item, fuzzyPriceType, Modifier.padding(end = 7.5.dp))
        }
    }
}

// Shows the price; a blank price is "not priced yet" and "-1" means negotiable.
@Composable
private fun PriceContent(item: ShopCar, fuzzyPriceType: Int, modifier: Modifier = Modifier) {
    // The text is computed once by price; the literal "-1" is what rawPrice returns for fuzzy type
    // 3.
    val priceText = price(item, fuzzyPriceType)
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        when {
            priceText.isBlank() -> {
                Text("暂未标价", color = Color(0xFFC40000), fontSize = displayService.getFontSize(13f).sp, fontWeight = FontWeight.Bold, lineHeight = 13.sp)
            }

            priceText == "-1" -> {
                Text("面议", color = Color(0xFFC40000), fontSize = displayService.getFontSize(18f).sp, fontWeight = FontWeight.Bold, lineHeight = 23.sp)
            }

            else -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The price icon is loaded from the URL returned by priceImg and is drawn only
                    // when that URL is not blank.
                    if (priceImg(item).isNotBlank()) {
                        AsyncImage(
                            model = priceImg(item),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 5.dp)
                                .size(width = 28.dp, height = 17.5.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                    Text(priceText, color = Color(0xFFC40000), fontSize = displayService.getFontSize(21f).sp, fontWeight = FontWeight.Bold, lineHeight = 23.sp)
                    Text(priceUnit(item, fuzzyPriceType), color = Color(0xFFC40000), fontSize = displayService.getFontSize(18f).sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
                }
            }
        }
    }
}

/**
 * Returns Any because the result is either a URL string or a drawable resource id. The order is
 * first image, then a frame from the car's video, then the empty placeholder.
 */
private fun ShopCar.imageModel(): Any {
    val first = firstImage()
    if (first.isNotBlank()) {
        return appendQuery(first, "x-oss-process=style/suoluetu")
    }
    if (carVideo.isNotBlank()) {
        return appendQuery(carVideo.fillImageUrl(), "x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast")
    }
    return R.drawable.empty
}

/**
 * Accepts carImg in four shapes: an ImageList, a map or JSONObject with a "first" key, or a
 * string. The string is parsed as JSON when possible; otherwise it is taken as the URL itself.
 */
private fun ShopCar.firstImage(): String {
    val raw = carImg
    return when (raw) {
        is ImageList -> raw.first
        is Map<*, *> -> raw.entries.associate { it.key.toString() to it.value }["first"].asString().fillImageUrl()
        is JSONObject -> raw.toMap()["first"].asString().fillImageUrl()
        is String -> {
            // A parse failure in runCatching falls through to treating the trimmed text as a plain
            // image path.
            val trimmed = raw.trim()
            if (trimmed.isBlank()) ""
            else runCatching { JSONObject(trimmed).toMap()["first"].asString().fillImageUrl() }.getOrElse { trimmed.fillImageUrl() }
        }

        else -> ""
    }.trim()
}

/**
 * Builds the series text from billType, carType, truckType and carSystem. For example, billType
 * 抵押车 with carType 卡车货车, truckType 牵引车 and carSystem Y gives 不能过户车丨牵引车 Y.
 */
private fun ShopCar.carSystemText(): String {
    var text = billType
    // The 二手车 bill type gets no prefix at all; every other bill type is followed by the 丨
    // separator.
    if (text != "二手车") {
        if (carType == "卡车货车" && text == "抵押车") {
            text = "不能过户车"
        }
        text += "丨"
    } else {
        text = ""
    }
    // Only carType 私家车 omits the truckType and space before carSystem.
    if (carType == "私家车") {
        text += carSystem
    } else {
        text += truckType + " " + carSystem
    }
    return text
}

/**
 * pinpai and chexing split the same text. pinpai keeps the part before the first 款 minus what
 * dropLastSafe(4) removes, while chexing uses takeLastSafe(4) of that part as modelYear.
 */
private fun ShopCar.pinpai(): String {
    var text = carSystemText()
    // Text without both a space and 款 is returned whole as the brand line.
    if (text.contains(" ") && text.contains("款")) {
        text = text.split("款")[0].dropLastSafe(4)
    }
    return text
}

/**
 * Rebuilds the second title line as modelYear, 款, then the model name.
 */
private fun ShopCar.chexing(): String {
    var carSystem = carSystemText()
    if (!carSystem.contains("款")) {
        return carSystem
    }
    val split = carSystem.split("款")
    var txt = split.getOrElse(1) { "" }
    // A text containing 改款 splits into an extra piece, so the 改 fragment is rejoined with the
    // piece after it.
    if (txt == " 改" || txt == "改") {
        txt = "改款" + split.getOrElse(2) { "" }
    }
    val modelYear = split.firstOrNull().orEmpty().takeLastSafe(4)
    // For example, the tail " 1.5L 舒适型 8.8万" is split into three tokens, the last is dropped, and
    // "1.5L 舒适型" remains.
    if (txt.contains("万")) {
        // Drop the trailing price token after the model name
        val items = txt.trim().split(" ").filter { it.isNotBlank() }.toMutableList()
        if (items.isNotEmpty()) {
            items.removeAt(items.lastIndex)
        }
        txt = items.joinToString(" ")
        carSystem = "${modelYear}款 ${txt}"
    } else {
        carSystem = "${modelYear}款 ${txt}"
    }
    return carSystem.trim()
}

internal fun ShopCar.isNotNewCar(): Boolean = billType != "新车"

internal fun ShopCar.showFirstLicenceDate(): Boolean = firstLicenceDate.isNotBlank() && isNotNewCar()

/**
 * Seat count is worth showing only when positive, not 5, and not 2 on a 手动 car. So 7 gives true,
 * while 5 gives false.
 */
internal fun ShopCar.showPrivateSeat(): Boolean {
    return zuowei > 0 &&
            zuowei != 5 &&
            !(carInfoType == "手动" && zuowei == 2)
}

/**
 * The three truckType groups are disjoint literal sets; TruckCarInfoLine checks them in order 1,
 * 2, 3.
 */
private fun ShopCar.truckType1(): Boolean {
    return truckType == "牵引车" ||
            truckType == "载货车" ||
            truckType == "自卸车" ||
            truckType == "搅拌车" ||
            truckType == "专用车"
}

private fun ShopCar.truckType2(): Boolean = truckType == "挂车"

private fun ShopCar.truckType3(): Boolean = truckType == "面包车/轻客" || truckType == "皮卡"

// Masks the price by fuzzy type: 1 hides the decimals, 2 hides the last integer digit, 3 means negotiable.
internal fun ShopCar.rawPrice(fuzzyPriceType: Int): String {
    // Uses the first non-blank of shopPrice, externalBiddingPrice, hallShopPrice and hallPrice.
    // hallPrice is returned even when blank.
    val original = shopPrice.ifBlank {
        externalBiddingPrice.ifBlank {
            hallShopPrice.ifBlank {
                hallPrice
            }
        }
    }
    return when (fuzzyPriceType) {
        // Type 1 examples: "12" becomes "12.x", and "12.35" becomes "12.xx", with one x per
        // decimal digit.
        1 -> if (!original.contains('.')) {
            "$original.x"
        } else {
            val integer = original.substringBefore('.')
            val decimal = original.substringAfter('.', "")
            "$integer.${"x".repeat(decimal.length)}"
        }

        // Type 2 keeps any decimals and replaces what dropLastSafe(1) removes from the integer
        // part with x, so "12.35" becomes "1x.35" when one character is dropped.
        2 -> if (!original.contains('.')) {
            original.dropLastSafe(1) + "x"
        } else {
            val integer = original.substringBefore('.')
            val decimal = original.substringAfter('.', "")
            integer.dropLastSafe(1) + "x." + decimal
        }

        // The "-1" string is the sentinel that PriceContent renders as 面议.
        3 -> "-1"
        else -> original
    }
}
