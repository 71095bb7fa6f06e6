/*
 * Turns a loosely typed bill map into CustomerBillInfo, derives display strings, icons and meta
 * lists from its trimmed fields, and renders them with small Compose pieces for a customer bill
 * list item. Data enters through toCustomerBillInfo, which reads each key with the asString,
 * asBoolean, asLong and asDouble helpers. Label extensions such as carSystemTitle, vinOrLicense
 * and powerMetaParts then shape that data for the MetaRow, TitleText and IconMoneyText
 * composables. No mutable state is shared, and every text size passes through
 * getDisplayService().getFontSize.
 */
package cn.valrorio.book.pages.book.customer.customer.components.item

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Single-line bold title that ellipsizes instead of wrapping; the -2dp offset shifts the glyphs up
 * without changing the layout size.
 */
@Composable
// ====================== 文本与分隔 ======================

internal fun TitleText(text: String) {
    Text(
        modifier = Modifier
            .fillMaxWidth()
            .offset(y = (-2f).dp),
        text = text,
        color = colorResource(R.color.color_272727),
        fontSize = getDisplayService().getFontSize(12f).sp,
        fontWeight = FontWeight.Bold,
        lineHeight = getDisplayService().getFontSize(13f).sp,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1
    )
}

/**
 * A row of secondary facts with thin dividers between them.
 */
@Composable
internal fun MetaRow(parts: List<String>, modifier: Modifier = Modifier, smallSplit:Boolean = false) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Blank parts are removed before indexing, so a divider appears only between visible
        // items: ["a", "", "b"] renders a, one SplitLine, then b.
        parts.filter { it.isNotBlank() }.forEachIndexed { i, t ->
            if (i > 0) SplitLine(smallSplit)
            Text(
                text = t,
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(11f).sp,
                lineHeight = getDisplayService().getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

/**
 * A 0.5dp by 12.5dp vertical rule with equal padding on each side, so it takes 10.5dp of width
 * when small and 15.5dp otherwise.
 */
@Composable
internal fun SplitLine(small:Boolean) {
    val margin = if(small) {
        5f
    }else{
        7.5f
    }
    // Padding comes before background in the chain, so the colour fills only the 0.5dp line and
    // not the margins.
    Spacer(
        modifier = Modifier
            .padding(horizontal = margin.dp)
            .width(0.5f.dp)
            .height(12.5f.dp)
            .background(colorResource(R.color.color_DCDCDC))
    )
}

/**
 * An icon followed by a bold amount, pushed to the end of the row; the icon size and gap come in
 * as dp floats, and textOffsetY nudges only the text.
 */
@Composable
internal fun IconMoneyText(@DrawableRes iconRes: Int, text: String, colorRes: Int, iconWidth: Float, iconHeight: Float,modifier: Modifier = Modifier,iconMarginEnd: Float = 5f, textOffsetY: Float = 0f) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            modifier = Modifier
                .padding(end = iconMarginEnd.dp)
                .width(iconWidth.dp)
                .height(iconHeight.dp),
            painter = painterResource(iconRes),
            contentDescription = null,
            contentScale = ContentScale.Fit,
        )
        Text(
            modifier = Modifier
                .offset(y = textOffsetY.dp)
                .padding(end = 2.5f.dp),
            text = text,
            color = colorResource(colorRes),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * The prefix is empty for "二手车" or a blank billType; otherwise it is the deal type plus " 丨".
 * Example: billType "抵押车", carType "卡车货车", truckType "牵引车" and carSystem "X" give "不能过户车 丨牵引车 X".
 */
internal fun CustomerBillInfo.carSystemTitle(): String {
    val type = billType.trim()
    val car = carType.trim()
    val prefix = if (type == "二手车" || type.isBlank()) {
        ""
    } else {
        val dealType = if (car == "卡车货车" && type == "抵押车") "不能过户车" else type
        "$dealType 丨"
    }
    // Only "私家车" and "摩托车" leave out truckType; the final trim drops the leading space when the
    // prefix and truckType are both empty.
    return if (car == "私家车" || car == "摩托车") {
        "$prefix$carSystem".trim()
    } else {
        "$prefix$truckType $carSystem".trim()
    }
}

/**
 * The flags are checked in a fixed priority order and the first true one wins, so only one tip
 * icon is returned even when several flags are set.
 */
internal fun CustomerBillInfo.tipIconRes(): Int? =
    when {
        hasSalePeriod -> R.drawable.saleperiod_tip
        hasAnnualInspection -> R.drawable.annualinspection_tip
        hasCompulsoryInsurance -> R.drawable.compulsoryinsurance_tip
        hasProcedureMat -> R.drawable.procedure_tip
        else -> null
    }

/**
 * The blank checks run before masking, so the when below works on the original emptiness even
 * after the VIN is shortened.
 */
internal fun CustomerBillInfo.vinOrLicense(bigPic: Boolean): VinOrLicenseData {
    var vin = carVIN
    val license = licenseNumber
    val vinEmpty = vin.isBlank()
    val licenseEmpty = license.isBlank()
    // Long VINs are masked in the middle, keeping the last six characters.
    if (!vinEmpty) {
        // For a 17-character VIN, bigPic keeps 3 leading characters and gives 3+3+6=12 characters;
        // otherwise 1 is kept, giving 1+3+6=10.
        val start = if (bigPic) 3 else 1
        val maxLength = if (bigPic) 9 else 7
        if (vin.length > maxLength) {
            vin = vin.replaceRange(start, vin.length - 6, "***")
        }
    }
    // When only one value exists it goes into val1. When both exist both flags are set with the
    // VIN first. When neither exists the defaults are used.
    return when {
        !vinEmpty && licenseEmpty -> VinOrLicenseData(show1 = true, val1 = vin, val2 = license)
        vinEmpty && !licenseEmpty -> VinOrLicenseData(show1 = true, val1 = license, val2 = vin)
        vinEmpty.not() && licenseEmpty.not() -> VinOrLicenseData(true, true, vin, license)
        else -> VinOrLicenseData()
    }
}

/**
 * The unit depends on the vehicle: "摩托车" gets "公里" and everything else "万公里". A blank mileage
 * gives "", which MetaRow then drops.
 */
private fun CustomerBillInfo.mileageText(): String =
    when {
        vehicleMileage.isBlank() -> ""
        carType.trim() == "摩托车" -> "${vehicleMileage}公里"
        else -> "${vehicleMileage}万公里"
    }

/**
 * A blank price shows the placeholder "--".
 */
internal fun CustomerBillInfo.biddingPriceText(): String =
    externalBiddingPrice.trim().ifBlank { "--" }

internal fun CustomerBillInfo.floorPriceText(): String =
    floorPrice.trim().ifBlank { "--" }

internal fun CustomerBillInfo.soldMoneyName(): String =
    soldMoney.name.trim()

/**
 * Visibility compares against the same "--" placeholder after trimming.
 */
internal fun CustomerBillInfo.soldMoneyVisible(): Boolean =
    soldMoneyName() != "--"

internal fun CustomerBillInfo.hasFloorPrice(): Boolean =
    floorPrice.trim().isNotBlank()

internal fun CustomerBillInfo.profitUnassigned(): Boolean =
    profit.trim() == "利润未分"

/**
 * Only the text before the first space of getCarDate is kept, then "入" is added for "新车" bills and
 * "收" for every other type.
 */
internal fun CustomerBillInfo.inventoryDateLabel(): String {
    val rawDate = getCarDate.datePart()
    return rawDate + if (billType.trim() == "新车") "入" else "收"
}

internal fun CustomerBillInfo.soldDateLabel(): String =
    saleDate.datePart() + "售"

/**
 * "纯电动" is shown as it is; any other value, including a blank one, gets "马力" appended.
 */
private fun CustomerBillInfo.horsepowerLabel(): String =
    if (horsepower == "纯电动") {
        "纯电动"
    } else {
        "${horsepower}马力"
    }

/**
 * These five truck types take the horsepower/actuator branch of powerMetaParts.
 */
private fun CustomerBillInfo.isTruckMainType(): Boolean =
    when (truckType.trim()) {
        "载货车",
        "自卸车",
        "牵引车",
        "搅拌车",
        "专用车" -> true
        else -> false
    }

private fun CustomerBillInfo.isTruckVanOrPickup(): Boolean =
    truckType.trim() == "面包车/轻客" || truckType.trim() == "皮卡"

/**
 * The parts depend on billType; an unknown type gives an empty list, and blank entries are
 * filtered later by MetaRow.
 */
internal fun CustomerBillInfo.dateMetaParts(): List<String> {
    return when (billType.trim()) {
        "新车" -> listOf(environmentalStandard, "${departureDate}出厂")
        "二手车", "抵押车" -> listOf(firstLicenceDate, mileageText(), environmentalStandard)
        else -> emptyList()
    }
}

/**
 * The branches are tried in order and carType is trimmed once. Example: "卡车货车" with "搅拌车",
 * truckMeasure "10", horsepower "400" and a blank actuator gives ["10方", "400马力"].
 */
internal fun CustomerBillInfo.powerMetaParts(forceTruckActuator: Boolean = false): List<String> {
    val trimmedCarType = carType.trim()
    return when {
        trimmedCarType == "私家车" -> listOf(carMotor, carGearbox)
        trimmedCarType == "卡车货车" && isTruckMainType() -> buildList {
            if (truckType.trim() == "搅拌车") {
                add("${truckMeasure}方")
            }
            add(horsepowerLabel())
            // forceTruckActuator adds the actuator entry even when it is blank.
            if (forceTruckActuator || truckActuator.isNotBlank()) {
                add(truckActuator)
            }
        }
        // Trailers list three specification fields instead of any engine data.
        trimmedCarType == "卡车货车" && truckType.trim() == "挂车" -> listOf(trailerType, suspendType, axlesNumber)
        trimmedCarType == "卡车货车" && isTruckVanOrPickup() -> buildList {
            add(carMotor)
            add(carGearbox)
            // Only "面包车/轻客" adds seating; "皮卡" stops at motor and gearbox.
            if (truckType.trim() == "面包车/轻客") {
                add(truckSeating)
            }
        }
        trimmedCarType == "摩托车" -> listOf(carMotor)
        else -> emptyList()
    }
}

/**
 * Depends only on iconClass, not on the receiver: 12 for "profit-icon" and 25.7 for anything else.
 */
internal fun CustomerBillInfo.profitIconWidth(iconClass: String): Float =
    if (iconClass == "profit-icon") 12f else 25.7f

/**
 * Unlisted channels return null, so no channel icon is shown.
 */
internal fun CustomerBillInfo.channelIconRes(): Int? =
    when (getCarChannel.trim()) {
        "置换" -> R.drawable.replacement
        "寄售" -> R.drawable.consignment
        "同行操作" -> R.drawable.peer
        else -> null
    }

/**
 * A value without a space is returned whole after trimming.
 */
private fun String.datePart(): String = trim().substringBefore(" ")

/**
 * Each field is read by key. For carSystem the "carSeries" value is passed as the asString
 * argument, and for billId the "id" value is passed to asLong in the same way. raw keeps the
 * source map itself.
 */
fun Map<String, Any?>.toCustomerBillInfo(): CustomerBillInfo =
    CustomerBillInfo(
        carImage = this["carImage"].toCustomerCarImage(),
        pig = this["pig"].asBoolean(),
        getCarChannel = this["getCarChannel"].asString(),
        loans = this["loans"].asBoolean(),
        billType = this["billType"].asString(),
        carType = this["carType"].asString(),
        truckType = this["truckType"].asString(),
        carSystem = this["carSystem"].asString(this["carSeries"].asString()),
        firstLicenceDate = this["firstLicenceDate"].asString(),
        vehicleMileage = this["vehicleMileage"].asString(),
        environmentalStandard = this["environmentalStandard"].asString(),
        departureDate = this["departureDate"].asString(),
        externalBiddingPrice = this["externalBiddingPrice"].asString(),
        floorPrice = this["floorPrice"].asString(),
        carMotor = this["carMotor"].asString(),
        carGearbox = this["carGearbox"].asString(),
        truckMeasure = this["truckMeasure"].asString(),
        horsepower = this["horsepower"].asString(),
        truckActuator = this["truckActuator"].asString(),
        trailerType = this["trailerType"].asString(),
        suspendType = this["suspendType"].asString(),
        axlesNumber = this["axlesNumber"].asString(),
        truckSeating = this["truckSeating"].asString(),
        stockDays = this["stockDays"].asString(),
        getCarDate = this["getCarDate"].asString(),
        saleDate = this["saleDate"].asString(),
        soldMoney = this["soldMoney"].toCustomerMoney(),
        chengben = this["chengben"].toCustomerMoney(),
        dijia = this["dijia"].toCustomerMoney(),
        yingli = this["yingli"].toCustomerMoney(),
        yeji = this["yeji"].toCustomerMoney(),
        lirun = this["lirun"].toCustomerMoney(),
        ticheng = this["ticheng"].toCustomerMoney(),
        profitSetting = this["profitSetting"].toCustomerProfitSetting(),
        approval = this["approval"].asString(),
        earnestMoney = this["earnestMoney"].asString(),
        hasProcedureMat = this["hasProcedureMat"].asBoolean(),
        hasCompulsoryInsurance = this["hasCompulsoryInsurance"].asBoolean(),
        hasAnnualInspection = this["hasAnnualInspection"].asBoolean(),
        hasSalePeriod = this["hasSalePeriod"].asBoolean(),
        carVIN = this["carVIN"].asString(),
        licenseNumber = this["licenseNumber"].asString(),
        profit = this["profit"].asString(),
        bookRole = this["bookRole"].asString(),
        billId = this["billId"].asLong(this["id"].asLong()),
        raw = this
    )

/**
 * A map form reads its "first" key; otherwise the first list element is used, and when that is
 * missing or blank the value is read as a plain string.
 */
private fun Any?.toCustomerCarImage(): CustomerCarImage {
    val map = asMap()
    if (map != null) {
        return CustomerCarImage(first = map["first"].asString())
    }
    val first = asStringList().firstOrNull().orEmpty().ifBlank {
        asString()
    }
    return CustomerCarImage(first = first)
}

/**
 * A map form supplies name, value and showChengben separately; any other value serves as both name
 * and value, with showChengben left at its default.
 */
private fun Any?.toCustomerMoney(): CustomerMoney {
    val map = asMap()
    if (map != null) {
        return CustomerMoney(
            name = map["name"].asString(),
            value = map["value"].asDouble(),
            showChengben = map["showChengben"].asBoolean()
        )
    }
    return CustomerMoney(
        name = asString(),
        value = asDouble()
    )
}

/**
 * Anything that is not a map gives the default settings.
 */
private fun Any?.toCustomerProfitSetting(): CustomerProfitSetting {
    val map = asMap() ?: return CustomerProfitSetting()
    return CustomerProfitSetting(showProfit = map["showProfit"].asBoolean())
}
