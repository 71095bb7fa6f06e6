package cn.valrorio.shop.pages.shop.car.stages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor

@Composable
private fun BottomDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(colorResource(R.color.color_DCDCDC))
    )
}

private fun StagesBill.currentPrice(): String {
    // A non-blank shop price always wins. The external bidding price is only the fallback.
    return if (shopPrice.isBlank()) externalBiddingPrice else shopPrice
}

private fun StagesBill.checkExternalBiddingPrice(): Boolean {
    val price = currentPrice()
    // Blank, "0", "-1" or a value containing "x" in either case is not treated as a comparable
    // price, so no profit is computed.
    return price.isNotBlank() && price != "0" && price != "-1" && !price.contains("x", true)
}

private fun StagesBill.currentMonthMoney(): String {
    if (monthMoney.isNotBlank()) {
        return monthMoney
    }
    // Any other stage, including "零成", reads month0.
    return when (stages) {
        "一成" -> month1
        "二成" -> month2
        "三成" -> month3
        else -> month0
    }
}

private fun StagesBill.stagePickerLabel(): String {
    // toStageValue maps these labels back. Unknown values on either side become the "三成" default.
    return when (stages) {
        "一成" -> "首付一成"
        "二成" -> "首付二成"
        "零成" -> "零首付购车"
        else -> "首付三成"
    }
}

private fun String.toStageValue(): String {
    return when (this) {
        "首付一成" -> "一成"
        "首付二成" -> "二成"
        "零首付购车" -> "零成"
        else -> "三成"
    }
}

private fun StagesBill.normalizedMonthMoney(): StagesBill {
    if (monthMoney.isNotBlank()) {
        return this
    }
    return copy(monthMoney = currentMonthMoney())
}

private fun StagesBill.carSystemText(): String {
    // Used-car bills get no type prefix. For trucks, "抵押车" is shown as "不能过户车".
    val billTypeText = if (billType != "二手车") {
        val type = if (carType == "卡车货车" && billType == "抵押车") "不能过户车" else billType
        "${type}丨"
    } else {
        ""
    }
    val systemText = if (carType == "卡车货车") "$truckType $carSystem" else carSystem
    // trim drops the space left by a blank truckType or carSystem.
    val text = "$billTypeText$systemText".trim()
    return text.ifBlank {
        if (carSystem.isBlank()) truckType else carSystem
    }
}

// New energy vehicles: range-extended, hydrogen, pure electric, hybrid or any electric motor.
private fun StagesBill.isXny(): Boolean {
    return carMotor in listOf("增程式", "氢燃料", "纯电动") ||
        carMotor.contains("混") ||
        carMotor.contains("电")
}

private fun StagesBill.priceNumber(): Double {
    return currentPrice().toDoubleOrNull() ?: 0.0
}

private fun StagesBill.carPriceInfo(newCarPrice: Double): PriceInfo {
    // This and newEnergyInfo split on isXny(), so at most one of the two is shown for the same
    // bill.
    val show = newCarPrice != 0.0 && showNewprice && !isXny()
    val profitable = checkExternalBiddingPrice() && show
    val profit = if (profitable) newCarPrice - priceNumber() else 0.0
    // hasProfit needs floor(profit) != 0, so a saving under 1 stays hidden (0.8 floors to 0), but
    // any higher price shows (-0.3 floors to -1).
    return PriceInfo(show, profitable && floor(profit) != 0.0, newCarPrice.fixed2(), formatDelta(profit))
}

private fun StagesBill.zhidaojiaInfo(zhidaojia: Double): PriceInfo {
    val show = zhidaojia != 0.0 && showZdj
    val profitable = checkExternalBiddingPrice() && show
    val profit = if (profitable) zhidaojia - priceNumber() else 0.0
    return PriceInfo(show, profitable && floor(profit) != 0.0, zhidaojia.fixed2(), formatDelta(profit))
}

private fun StagesBill.newEnergyInfo(zhidaojia: Double): PriceInfo {
    val show = zhidaojia != 0.0 && showNewprice && isXny()
    val profitable = checkExternalBiddingPrice() && show
    val profit = if (profitable) zhidaojia - priceNumber() else 0.0
    return PriceInfo(show, profitable && floor(profit) != 0.0, zhidaojia.fixed2(), formatDelta(profit))
}

private fun StagesBill.newPriceInfo(carTax: Double, zhidaojia: Double): PriceInfo {
    val show = showNewprice && showZdj && zhidaojia != 0.0
    val price = if (show) zhidaojia else 0.0
    val profitable = show && checkExternalBiddingPrice()
    // The tax counts toward this comparison, e.g. zhidaojia 10, carTax 1 and price 9.5 give
    // formatDelta(1.5), a saving.
    val profit = if (profitable) zhidaojia + carTax - priceNumber() else 0.0
    return PriceInfo(
        show = show,
        hasProfit = profitable && floor(profit) != 0.0,
        price = "${price.fixed2()}万+${carTax}万购置税",
        profit = formatDelta(profit),
    )
}

private fun StagesBill.showNewpriceName(zhidaojia: Double): String {
    return if (newEnergyInfo(zhidaojia).show) "新车价" else "新车含税价"
}

private fun StagesBill.priceImageUrl(): String {
    val priceTypeText = priceType.normalizePriceType()
    val price = currentPrice()
    if (priceTypeText.isBlank() || price.isBlank()) {
        return ""
    }
    val url = "https://download.example/app/price/$priceTypeText.png"
    return if (url.contains("undefined") || url.contains("null")) "" else url
}

private fun formatDelta(delta: Double): String {
    // A zero delta gets the "高" prefix, since only a positive delta counts as a saving.
    val prefix = if (delta > 0) "省" else "高"
    return "$prefix${abs(delta).fixed2()}万"
}

private fun String.normalizePriceType(): String {
    val value = trim()
    // "null" and "undefined" strings count as no price type, so no image URL is built.
    if (value.isBlank() || value == "0" || value == "null" || value == "undefined") {
        return ""
    }
    // Non-numeric price types are kept as they are; only non-positive numbers are dropped.
    val number = value.toDoubleOrNull()
    return if (number != null && number <= 0.0) "" else value
}

// The payload may wrap everything in "data", and the bill may be nested or be the payload itself.
private fun Map<String, Any?>.toStagesPageParams(): StagesPageParams {
    val data = this["data"].asMap() ?: this
    // With no nested "bill", the data map counts as the bill only when it carries an sbId.
    val billMap = data["bill"].asMap() ?: if (data["sbId"] != null) data else null
    if (billMap == null) {
        return StagesPageParams(hasBill = false)
    }
    return StagesPageParams(
        hasBill = true,
        bill = billMap.toStagesBill(),
        sourceTitle = data["type"].asString("查看").ifBlank { "查看" },
        modifyAuth = data["modifyAuth"].asBoolean(),
    )
}

private fun Map<String, Any?>.toStagesBill(): StagesBill {
    return StagesBill(
        sbId = this["sbId"].asLong(0L),
        storeId = this["storeId"].asLong(0L),
        carId = this["carId"].asString(),
        billType = this["billType"].asString(),
        carType = this["carType"].asString(),
        truckType = this["truckType"].asString(),
        carSystem = this["carSystem"].asString(),
        carMotor = this["carMotor"].asString(),
        carGearbox = this["carGearbox"].asString(),
        firstLicenceDate = this["firstLicenceDate"].asString(),
        shopPrice = this["shopPrice"].asString(),
        externalBiddingPrice = this["externalBiddingPrice"].asString(),
        priceType = this["priceType"].asString(),
        showDownPayment = this["showDownPayment"].asString("否").ifBlank { "否" },
        firstPay = this["firstPay"].asString(),
        stages = this["stages"].asString("三成").ifBlank { "三成" },
        showMonthlyInstallment = this["showMonthlyInstallment"].asString("否").ifBlank { "否" },
        monthMoney = this["monthMoney"].asString(),
        month0 = this["month0"].asString(),
        month1 = this["month1"].asString(),
        month2 = this["month2"].asString(),
        month3 = this["month3"].asString(),
        showNewprice = this["showNewprice"].asBoolean(),
        showZdj = this["showZdj"].asBoolean(),
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // status is only code's default, and 0 is the last resort.
    return this["code"].asInt(this["status"].asInt(0))
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // Order is msg, then message, then the default, which also replaces a blank result.
    return this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // JSON null is stored as Kotlin null, so asString and asLong fall back to their defaults
        // for it.
        result[key] = opt(key).takeIf { it != JSONObject.NULL }
    }
    return result
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}
