/*
 * Renders a read-only preview of one vehicle record: a header card, an optional grid of labelled
 * details, and a list of photos. When params change, loadPdfCarData searches the loosely shaped
 * params for the record (resolveCarRecord), flattens it into PreviewPdfCarData (parseCarData) and
 * stores it in the page's single remembered state. Parsing helpers such as optValue, asText and
 * asBoolean accept JSON, maps or JSON text and turn missing or malformed values into empty
 * defaults rather than errors. The detail rows are chosen by carType, and for trucks also by
 * truckType, in the left/right item builders, then drawn as two columns.
 */
package cn.valrorio.shop.pages.shop.share.preview.pdf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.mutableStateOf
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
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import coil.compose.AsyncImage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Used only by the error path of loadPdfCarData.
 */
private val logger = Logger("SharePreviewPdf")

/**
 * The first frame shows the default data. Once the effect has parsed params, the new value
 * replaces it and the page recomposes.
 */
@Composable
fun ShopSharePreviewPdfPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The one piece of page state. It is remembered so recomposition keeps the parsed record, and
    // it is replaced as a whole rather than mutated.
    val car = remember { mutableStateOf(createDefaultPdfCarData()) }
    val pageBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val titleColor = colorResource(R.color.color_333333)
    val textColor = colorResource(R.color.color_272727)
    val subTextColor = colorResource(R.color.color_A9A9A9)
    // Reads the same color resource as pageBg, but is passed separately as the background of the
    // summary strip inside the card.
    val softBg = colorResource(R.color.color_F0F0F0)

    // Keyed on params, so the effect re-runs and re-parses only when a different (non-equal) map
    // arrives.
    LaunchedEffect(params) {
        car.value = loadPdfCarData(params)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "预览",
            showBack = false,
            navBackgroundColor = cardBg,
            titleColor = titleColor,
            backIconColor = titleColor,
            onBackClick = onBack
        )
        // weight(1f) gives the list all the height left below NavBar, so only the list area
        // scrolls.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pageBg),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            item {
                PreviewPdfInfoCard(
                    car = car.value,
                    cardBg = cardBg,
                    softBg = softBg,
                    titleColor = titleColor,
                    textColor = textColor,
                    subTextColor = subTextColor
                )
            }
            if (car.value.carImgList.isNotEmpty()) {
                itemsIndexed(
                    items = car.value.carImgList,
                    key = { index, item -> item.url + "_" + index }
                ) { _, item ->
                    PreviewPdfImageItemView(item = item, cardBg = cardBg)
                }
            }
            // Bottom gap after the last image, or after the card when there are no images.
            item {
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Single source of the fallback value, used for the initial state and for both the "no record" and
 * the exception paths.
 */
private fun createDefaultPdfCarData(): PreviewPdfCarData {
    return PreviewPdfCarData()
}

/**
 * Returns default data when no record is found or parsing throws. Only the exception message is
 * logged.
 */
private fun loadPdfCarData(params: Map<String, Any?>): PreviewPdfCarData {
    return try {
        // The whole params map is the starting point at depth 0. asJsonObject wraps a Map, so the
        // search can walk it like JSON.
        resolveCarRecord(params, 0)?.let { parseCarData(it) } ?: createDefaultPdfCarData()
    } catch (e: Exception) {
        logger.error("[SharePreviewPdf] loadData error", e.message.orEmpty())
        createDefaultPdfCarData()
    }
}

/**
 * The title lines (pinpai, chexing) are always shown. The summary strip and the two-column grid
 * appear only when showDetailInfo allows it.
 */
@Composable
private fun PreviewPdfInfoCard(
    car: PreviewPdfCarData,
    cardBg: Color,
    softBg: Color,
    titleColor: Color,
    textColor: Color,
    subTextColor: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg)
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 14.dp, end = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = displayValue(car.pinpai),
                color = titleColor,
                fontSize = getDisplayService().getFontSize(20f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = displayValue(car.chexing),
                modifier = Modifier.padding(top = 5.dp),
                color = titleColor,
                fontSize = getDisplayService().getFontSize(18f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }

        // For billType "新车" the card collapses to the two title lines.
        if (showDetailInfo(car)) {
            Row(
                modifier = Modifier
                    .padding(start = 15.dp, top = 18.dp, end = 15.dp)
                    .fillMaxWidth()
                    .height(80.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(softBg)
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Three fixed summary values spread evenly across the strip. Empty values show "-"
                // through displayValue.
                PreviewPdfMainInfoItem(car.firstLicenceDate, "首次上牌", textColor, subTextColor)
                PreviewPdfMainInfoItem(car.vehicleMileage, "表显里程", textColor, subTextColor)
                PreviewPdfMainInfoItem(car.environmentalStandard, "排放标准", textColor, subTextColor)
            }
            PreviewPdfSection(
                leftItems = leftInfoItems(car),
                rightItems = rightInfoItems(car),
                textColor = textColor,
                subTextColor = subTextColor
            )
        }
    }
}

/**
 * Only the value passes through displayValue. The label is printed as given.
 */
@Composable
private fun PreviewPdfMainInfoItem(
    value: String,
    label: String,
    textColor: Color,
    subTextColor: Color
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = displayValue(value),
            color = textColor,
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = label,
            modifier = Modifier.padding(top = 3.dp),
            color = subTextColor,
            fontSize = getDisplayService().getFontSize(12f).sp,
            maxLines = 1
        )
    }
}

/**
 * Two equal-weight columns with a 12dp gap. Each column is top-aligned, so lists of different
 * lengths simply end at different heights.
 */
@Composable
private fun PreviewPdfSection(
    leftItems: List<PreviewPdfInfoItem>,
    rightItems: List<PreviewPdfInfoItem>,
    textColor: Color,
    subTextColor: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 15.dp, end = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        PreviewPdfInfoColumn(
            items = leftItems,
            textColor = textColor,
            subTextColor = subTextColor,
            modifier = Modifier.weight(1f)
        )
        PreviewPdfInfoColumn(
            items = rightItems,
            textColor = textColor,
            subTextColor = subTextColor,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Draws rows in list order, so the item builders decide the sequence.
 */
@Composable
private fun PreviewPdfInfoColumn(
    items: List<PreviewPdfInfoItem>,
    textColor: Color,
    subTextColor: Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        items.forEach { item ->
            PreviewPdfInfoRow(
                label = item.label,
                value = item.value,
                highlight = item.highlight,
                textColor = textColor,
                subTextColor = subTextColor
            )
        }
    }
}

/**
 * The label gets a fixed 60dp width so values line up. The value takes the rest and uses the
 * highlight color when the item is flagged.
 */
@Composable
private fun PreviewPdfInfoRow(
    label: String,
    value: String,
    highlight: Boolean,
    textColor: Color,
    subTextColor: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(29.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.width(60.dp),
            color = subTextColor,
            fontSize = getDisplayService().getFontSize(14f).sp,
            maxLines = 1
        )
        Text(
            text = displayValue(value),
            modifier = Modifier
                .weight(1f)
                .padding(start = 7.dp),
            color = if (highlight) colorResource(R.color.color_31B830) else textColor,
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

/**
 * A blank URL makes the model the empty drawable resource itself. The same drawable is used for
 * placeholder, error and fallback, so a slot never looks blank. Images are cropped to a fixed
 * 259dp height.
 */
@Composable
internal fun PreviewPdfImageItemView(
    item: PreviewPdfImageItem,
    cardBg: Color
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg)
            .padding(start = 15.dp, top = 20.dp, end = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        AsyncImage(
            model = imagePreviewUrl(item.url).ifBlank { R.drawable.empty },
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(259.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            placeholder = painterResource(id = R.drawable.empty),
            error = painterResource(id = R.drawable.empty),
            fallback = painterResource(id = R.drawable.empty),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Any carType other than the two matched strings, including empty, uses the private layout. Keep
 * this in sync with rightInfoItems so the two columns come from the same type.
 */
private fun leftInfoItems(car: PreviewPdfCarData): List<PreviewPdfInfoItem> {
    return when (car.carType) {
        "卡车货车" -> truckLeftInfoItems(car)
        "摩托车" -> motorcycleLeftInfoItems(car)
        else -> privateLeftInfoItems(car)
    }
}

private fun rightInfoItems(car: PreviewPdfCarData): List<PreviewPdfInfoItem> {
    return when (car.carType) {
        "卡车货车" -> truckRightInfoItems(car)
        "摩托车" -> motorcycleRightInfoItems(car)
        else -> privateRightInfoItems(car)
    }
}

/**
 * Fixed five rows. Empty values still get a row showing "-".
 */
private fun privateLeftInfoItems(car: PreviewPdfCarData): List<PreviewPdfInfoItem> {
    return listOf(
        PreviewPdfInfoItem("排量变速", car.motorGearbox),
        PreviewPdfInfoItem("车辆性质", car.useProperty),
        PreviewPdfInfoItem("年检到期", car.annualInspection),
        PreviewPdfInfoItem("交强险", car.compulsoryInsurance),
        PreviewPdfInfoItem("商业险", car.commercialInsurance)
    )
}

/**
 * The transfer-count row appears only when showTransferTimes is true. The location row is green
 * when plate location and car location differ.
 */
private fun privateRightInfoItems(car: PreviewPdfCarData): List<PreviewPdfInfoItem> {
    return buildList {
        add(PreviewPdfInfoItem("车所在地", car.carLocation))
        add(PreviewPdfInfoItem("车牌属地", car.location, locationHighlight(car)))
        add(PreviewPdfInfoItem("外观内饰", car.carColor))
        if (car.showTransferTimes) {
            add(PreviewPdfInfoItem("过户次数", car.transferTimes))
        }
        add(PreviewPdfInfoItem("座位数", seatText(car)))
    }
}

/**
 * The first row depends on whether truckType is "挂车", then type-specific rows follow, then three
 * inspection and insurance rows. For example "牵引车" gives 马力驱动, 牵引质量 and then the three, five rows
 * in all. An empty truckType gives four rows.
 */
private fun truckLeftInfoItems(car: PreviewPdfCarData): List<PreviewPdfInfoItem> {
    return buildList {
        if (car.truckType != "挂车") {
            add(PreviewPdfInfoItem("马力驱动", truckHorsepowerText(car)))
        } else {
            add(PreviewPdfInfoItem("挂车悬挂", truckTrailerText(car)))
        }
        if (car.truckType == "牵引车") {
            add(PreviewPdfInfoItem("牵引质量", valueWithSuffix(car.tractionWeight, "吨")))
        }
        if (isRatedWeightTruckType(car)) {
            add(PreviewPdfInfoItem("额定载重", valueWithSuffix(car.ratedWeight, "吨")))
        }
        if (car.truckType == "挂车") {
            add(PreviewPdfInfoItem("轴数", car.axlesNumber))
        }
        if (car.truckType == "搅拌车") {
            add(PreviewPdfInfoItem("方量", valueWithSuffix(car.truckMeasure, "方")))
        }
        if (car.truckType == "面包车/轻客") {
            add(PreviewPdfInfoItem("准乘人数", car.truckSeating))
        }
        add(PreviewPdfInfoItem("年检到期", car.annualInspection))
        add(PreviewPdfInfoItem("交强险", car.compulsoryInsurance))
        add(PreviewPdfInfoItem("商业险", car.commercialInsurance))
    }
}

/**
 * Same shape as the private right column, but ends with the key count instead of seats.
 */
private fun truckRightInfoItems(car: PreviewPdfCarData): List<PreviewPdfInfoItem> {
    return buildList {
        add(PreviewPdfInfoItem("车所在地", car.carLocation))
        add(PreviewPdfInfoItem("车牌属地", car.location, locationHighlight(car)))
        add(PreviewPdfInfoItem("外观颜色", car.carColor))
        if (car.showTransferTimes) {
            add(PreviewPdfInfoItem("过户次数", car.transferTimes))
        }
        add(PreviewPdfInfoItem("钥匙数量", car.keysCount))
    }
}

/**
 * All vehicle-spec rows are on the left for motorcycles. The transfer row is conditional and comes
 * last.
 */
private fun motorcycleLeftInfoItems(car: PreviewPdfCarData): List<PreviewPdfInfoItem> {
    return buildList {
        add(PreviewPdfInfoItem("发动机", car.carMotor))
        add(PreviewPdfInfoItem("变速箱", car.carGearbox))
        add(PreviewPdfInfoItem("车辆类别", car.cartype))
        add(PreviewPdfInfoItem("车辆性质", car.useProperty))
        add(PreviewPdfInfoItem("外观颜色", car.carColor))
        add(PreviewPdfInfoItem("座位数", seatText(car)))
        if (car.showTransferTimes) {
            add(PreviewPdfInfoItem("过户次数", car.transferTimes))
        }
    }
}

/**
 * Fixed six rows. The location row uses the same highlight rule as the other types.
 */
private fun motorcycleRightInfoItems(car: PreviewPdfCarData): List<PreviewPdfInfoItem> {
    return listOf(
        PreviewPdfInfoItem("车所在地", car.carLocation),
        PreviewPdfInfoItem("车牌属地", car.location, locationHighlight(car)),
        PreviewPdfInfoItem("报废日期", car.scrapDate),
        PreviewPdfInfoItem("年检到期", car.annualInspection),
        PreviewPdfInfoItem("交强险", car.compulsoryInsurance),
        PreviewPdfInfoItem("商业险", car.commercialInsurance)
    )
}

/**
 * Image priority: urls from carImg.list first; if none, carImg.first; if still none, the top-level
 * carImgList. For example {"carImg":{"list":[],"first":"a.jpg"},"carImgList":[{"url":"b.jpg"}]}
 * yields only a.jpg. Text fields are trimmed by asText. pinpai falls back to carSystem, and
 * firstLicenceDate falls back to firstLicenseDate, when blank.
 */
private fun parseCarData(record: JSONObject): PreviewPdfCarData {
    val carImg = asJsonObject(optValue(record, "carImg"))
    val carImgList = parseImageList(optValue(record, "carImgList"))
    val images = mutableListOf<PreviewPdfImageItem>()
    if (carImg != null) {
        images.addAll(parseImageList(optValue(carImg, "list")))
        if (images.isEmpty()) {
            val first = asText(optValue(carImg, "first"))
            if (first.isNotBlank()) {
                images.add(PreviewPdfImageItem(first))
            }
        }
    }
    if (images.isEmpty()) {
        images.addAll(carImgList)
    }
    return PreviewPdfCarData(
        billType = asText(optValue(record, "billType")),
        carType = asText(optValue(record, "carType")),
        pinpai = asText(optValue(record, "pinpai")).ifBlank { asText(optValue(record, "carSystem")) },
        chexing = asText(optValue(record, "chexing")),
        firstLicenceDate = asText(optValue(record, "firstLicenceDate"))
            .ifBlank { asText(optValue(record, "firstLicenseDate")) },
        vehicleMileage = asText(optValue(record, "vehicleMileage")),
        environmentalStandard = asText(optValue(record, "environmentalStandard")),
        motorGearbox = asText(optValue(record, "motorGearbox")),
        useProperty = asText(optValue(record, "useProperty")),
        annualInspection = asText(optValue(record, "annualInspection")),
        compulsoryInsurance = asText(optValue(record, "compulsoryInsurance")),
        commercialInsurance = asText(optValue(record, "commercialInsurance")),
        carLocation = asText(optValue(record, "carLocation")),
        location = asText(optValue(record, "location")),
        carColor = asText(optValue(record, "carColor")),
        transferTimes = asText(optValue(record, "transferTimes")),
        zuowei = asText(optValue(record, "zuowei")),
        truckType = asText(optValue(record, "truckType")),
        horsepower = asText(optValue(record, "horsepower")),
        truckActuator = asText(optValue(record, "truckActuator")),
        trailerType = asText(optValue(record, "trailerType")),
        suspendType = asText(optValue(record, "suspendType")),
        tractionWeight = asText(optValue(record, "tractionWeight")),
        ratedWeight = asText(optValue(record, "ratedWeight")),
        axlesNumber = asText(optValue(record, "axlesNumber")),
        truckMeasure = asText(optValue(record, "truckMeasure")),
        truckSeating = asText(optValue(record, "truckSeating")),
        keysCount = asText(optValue(record, "keysCount")),
        carMotor = asText(optValue(record, "carMotor")),
        carGearbox = asText(optValue(record, "carGearbox")),
        cartype = asText(optValue(record, "cartype")),
        scrapDate = asText(optValue(record, "scrapDate")),
        showTransferTimes = asBoolean(optValue(record, "showTransferTimes")),
        carImgList = images
    )
}

/**
 * Entries that are not objects (or JSON object text), or whose url is blank, are skipped silently.
 * Order and duplicates are kept.
 */
private fun parseImageList(value: Any?): List<PreviewPdfImageItem> {
    val array = asJsonArray(value) ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = asJsonObject(array.opt(index)) ?: continue
            val url = asText(optValue(item, "url"))
            if (url.isNotBlank()) {
                add(PreviewPdfImageItem(url))
            }
        }
    }
}

/**
 * Search order is the "car" child first (returned directly if it looks like a record, otherwise
 * searched recursively), then this object, then "data", "params", "payload" and "record" in that
 * order. For example {"data":"{\"car\":{\"pinpai\":\"X\"}}"} finds the car object at depth 1.
 * Depths above 8 stop the search.
 */
private fun resolveCarRecord(value: Any?, depth: Int): JSONObject? {
    if (depth > 8) return null
    val record = asJsonObject(value) ?: return null

    if (record.has("car")) {
        val carObject = asJsonObject(optValue(record, "car"))
        if (carObject != null && isCarRecord(carObject)) {
            return carObject
        }
        // Reached when "car" exists but is not itself a record, for example when it wraps one
        // under "data". A non-object value returns null here and the search continues.
        resolveCarRecord(optValue(record, "car"), depth + 1)?.let { return it }
    }

    if (isCarRecord(record)) {
        return record
    }

    // The first matching wrapper key wins. Later keys are not tried once one yields a record.
    listOf("data", "params", "payload", "record").forEach { key ->
        if (record.has(key)) {
            resolveCarRecord(optValue(record, key), depth + 1)?.let { return it }
        }
    }

    return null
}

/**
 * Checks only key presence. A key mapped to JSON null still counts, and one match is enough.
 */
private fun isCarRecord(record: JSONObject): Boolean {
    return listOf(
        "pinpai",
        "chexing",
        "carType",
        "billType",
        "carSystem",
        "firstLicenceDate",
        "firstLicenseDate",
        "vehicleMileage",
        "environmentalStandard",
        "carImg"
    ).any { key -> record.has(key) }
}

/**
 * Trims, and shows "-" for empty or whitespace-only text, so "  " renders as "-".
 */
private fun displayValue(value: String): String {
    return value.trim().ifEmpty { "-" }
}

/**
 * The suffix is never attached to an empty value: "30" with "吨" gives "30吨", and "" gives "-".
 */
private fun valueWithSuffix(value: String, suffix: String): String {
    val normalized = value.trim()
    return if (normalized.isEmpty()) "-" else "$normalized$suffix"
}

/**
 * Highlights only when both locations are present and differ after trimming. The comparison is
 * exact and case-sensitive.
 */
private fun locationHighlight(car: PreviewPdfCarData): Boolean {
    val location = car.location.trim()
    val carLocation = car.carLocation.trim()
    return location.isNotEmpty() && carLocation.isNotEmpty() && location != carLocation
}

/**
 * Any billType other than "新车", including empty, shows the details.
 */
private fun showDetailInfo(car: PreviewPdfCarData): Boolean {
    return car.billType != "新车"
}

private fun seatText(car: PreviewPdfCarData): String {
    return valueWithSuffix(car.zuowei, "座")
}

/**
 * Worked cases: horsepower "" and actuator "X" give "X"; "纯电动" gives "纯电动 X"; "460" gives "460马力
 * X"; "460" with an empty actuator gives "460马力" after trim; both empty give "-".
 */
private fun truckHorsepowerText(car: PreviewPdfCarData): String {
    val horsepower = car.horsepower.trim()
    val actuator = car.truckActuator.trim()
    if (horsepower.isEmpty()) {
        return displayValue(actuator)
    }
    if (horsepower == "纯电动") {
        return displayValue("$horsepower $actuator".trim())
    }
    return displayValue("${horsepower}马力 $actuator".trim())
}

/**
 * The trailing trim removes the joining space when either part is empty. Both empty become "-".
 */
private fun truckTrailerText(car: PreviewPdfCarData): String {
    return displayValue(
        "${car.trailerType.trim()} ${car.suspendType.trim()}".trim()
    )
}

/**
 * Only these three truckType values get the rated-load row in truckLeftInfoItems.
 */
private fun isRatedWeightTruckType(car: PreviewPdfCarData): Boolean {
    return car.truckType == "载货车" || car.truckType == "自卸车" || car.truckType == "皮卡"
}

/**
 * Appends the style parameter with "&" when the URL already has a query, otherwise with "?". A
 * blank URL returns "", which makes PreviewPdfImageItemView use the empty drawable.
 */
private fun imagePreviewUrl(url: String): String {
    val trimmed = url.trim()
    if (trimmed.isEmpty()) return ""
    return if (trimmed.contains("?")) {
        "$trimmed&x-oss-process=style/preview-mid"
    } else {
        "$trimmed?x-oss-process=style/preview-mid"
    }
}

/**
 * Treats a missing key and JSON null the same way, as Kotlin null, so the as* converters see one
 * empty case.
 */
private fun optValue(obj: JSONObject, key: String): Any? {
    if (!obj.has(key)) return null
    val value = obj.opt(key)
    return if (value == JSONObject.NULL) null else value
}

/**
 * Accepts a JSONObject, a Map (wrapped) or text starting with "{". Malformed text yields null
 * through runCatching instead of throwing. Every other type yields null.
 */
private fun asJsonObject(value: Any?): JSONObject? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value
        is Map<*, *> -> JSONObject(value)
        is String -> {
            val trimmed = value.trim()
            if (!trimmed.startsWith("{")) null else runCatching { JSONObject(trimmed) }.getOrNull()
        }
        else -> null
    }
}

/**
 * Mirrors asJsonObject for arrays: a JSONArray, a List (wrapped) or text starting with "[".
 */
private fun asJsonArray(value: Any?): JSONArray? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONArray -> value
        is List<*> -> JSONArray(value)
        is String -> {
            val trimmed = value.trim()
            if (!trimmed.startsWith("[")) null else runCatching { JSONArray(trimmed) }.getOrNull()
        }
        else -> null
    }
}

/**
 * Strings are trimmed, and numbers and booleans use toString, so 3 becomes "3" and 2.0 becomes
 * "2.0". Nested objects, arrays and other types become "".
 */
private fun asText(value: Any?): String {
    return when (value) {
        null, JSONObject.NULL -> ""
        is String -> value.trim()
        is Number, is Boolean -> value.toString()
        else -> ""
    }
}

/**
 * true for true, for a number whose toInt() is non-zero (so 0.5 is false), and for the strings
 * "1", "true" or "yes" in any case after trimming. Everything else is false.
 */
private fun asBoolean(value: Any?): Boolean {
    return when (value) {
        null, JSONObject.NULL -> false
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            when (value.trim().lowercase()) {
                "1", "true", "yes" -> true
                else -> false
            }
        }
        else -> false
    }
}
