package cn.valrorio.shop.pages.shop.car.details.components.info

import java.net.URLEncoder
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Whole values print with no decimals, and others are rounded to two places with trailing zeros
 * dropped. So 3.0 gives "3", 2.50 gives "2.5", and 0.999 rounds to "1.00" and ends as "1".
 */
internal fun Double.roundText(): String {
    return if (this % 1.0 == 0.0) {
        toLong().toString()
    } else {
        "%.2f".format(this).trimEnd('0').trimEnd('.')
    }
}

/**
 * NaN yields an empty string. Positive values get "省", while zero and negative values get "高" with
 * the magnitude shown.
 */
internal fun Double.diffText(): String {
    if (isNaN()) return ""
    val prefix = if (this > 0) "省" else "高"
    return "$prefix${abs(this).fixed2()}万"
}

/**
 * Only URLs containing ".pdf" anywhere, in any case, are wrapped. The whole URL is form-encoded so
 * its own "?" and "&" stay inside the url parameter.
 */
private fun String.toWebPdfUrl(): String {
    if (!contains(".pdf", ignoreCase = true)) return this
    val encoded = URLEncoder.encode(this, "UTF-8")
    return "https://www.car-market.example/pdf/pdf.html?url=$encoded"
}

/**
 * Only url and type are carried over for each image.
 */
private fun List<InfoImageItem>.toRouteList(): List<Map<String, Any?>> {
    return map { image ->
        mapOf(
            "url" to image.url,
            "type" to image.type,
        )
    }
}

private fun Map<String, Any?>.toInfoPageParams(): InfoPageParams {
    // Params may arrive wrapped in a "data" object.
    val root = this["data"].asMap() ?: this
    // Each flag reads the camelCase key first and falls back to the snake_case key, then to the
    // default. showBannerActions, showSoldBadge and showStoreEntry default to true and the rest to
    // false.
    return InfoPageParams(
        bill = root["bill"].toInfoBill(),
        shop = root["shop"].toInfoShop(),
        isBids = root["isBids"].asBoolean(root["is_bids"].asBoolean()),
        showBannerActions = root["showBannerActions"].asBoolean(root["show_banner_actions"].asBoolean(true)),
        showBackButton = root["showBackButton"].asBoolean(root["show_back_button"].asBoolean()),
        showSoldBadge = root["showSoldBadge"].asBoolean(root["show_sold_badge"].asBoolean(true)),
        showStoreEntry = root["showStoreEntry"].asBoolean(root["show_store_entry"].asBoolean(true)),
        wxButtonText = root["wxButtonText"].asString("微信聊"),
        phoneButtonText = root["phoneButtonText"].asString("打电话"),
    )
}

/**
 * An InfoBill passes through unchanged, and anything that is not map-like yields an empty
 * InfoBill. Missing numbers become 0 and missing strings become "".
 */
private fun Any?.toInfoBill(): InfoBill {
    if (this is InfoBill) return this
    val item = asMap() ?: return InfoBill()
    return InfoBill(
        billId = item["billId"].asLong(),
        sbId = item["sbId"].asLong(),
        img = item["carImg"].toInfoImageList(),
        video = item["carVideo"].asString(),
        saleStatus = item["saleStatus"].asString(),
        shopPrice = item["shopPrice"].asString(),
        externalBiddingPrice = item["externalBiddingPrice"].asString(),
        hallShopPrice = item["hallShopPrice"].asString(),
        hallPrice = item["hallPrice"].asString(),
        floorPrice = item["floorPrice"].asString(),
        priceType = item["priceType"].asString(),
        hallPriceType = item["hallPriceType"].asString(),
        showDownPayment = item["showDownPayment"].asString(),
        firstPay = item["firstPay"].asString(),
        showMonthlyInstallment = item["showMonthlyInstallment"].asString(),
        monthMoney = item["monthMoney"].asString(),
        month0 = item["month0"].asString(),
        month1 = item["month1"].asString(),
        month2 = item["month2"].asString(),
        month3 = item["month3"].asString(),
        stages = item["stages"].asString(),
        showNewprice = item["showNewprice"].asBoolean(),
        showZdj = item["showZdj"].asBoolean(),
        billType = item["billType"].asString(),
        carType = item["carType"].asString(),
        carSystem = item["carSystem"].asString(),
        truckType = item["truckType"].asString(),
        firstLicenceDate = item["firstLicenceDate"].asString(),
        vehicleMileage = item["vehicleMileage"].asString(),
        energyType = item["energyType"].asString(),
        environmentalStandard = item["environmentalStandard"].asString(),
        batteryLife = item["batteryLife"].asString(),
        driveMode = item["driveMode"].asString(),
        annualInspection = item["annualInspection"].asString(),
        compulsoryInsurance = item["compulsoryInsurance"].asString(),
        commercialInsurance = item["commercialInsurance"].asString(),
        huandian = item["huandian"].asString(),
        showTransferTimes = item["showTransferTimes"].asBoolean(),
        transferTimes = item["transferTimes"].asString(),
        carLocation = item["carLocation"].asString(),
        carProvince = item["carProvince"].asString(),
        location = item["location"].asString(),
        province = item["province"].asString(),
        useProperty = item["useProperty"].asString(),
        carColor = item["carColor"].asString(),
        zuowei = item["zuowei"].asLong(),
        carMotor = item["carMotor"].asString(),
        carGearbox = item["carGearbox"].asString(),
        motorGearbox = item["motorGearbox"].asString(),
        trailerType = item["trailerType"].asString(),
        suspendType = item["suspendType"].asString(),
        horsepower = item["horsepower"].asString(),
        truckActuator = item["truckActuator"].asString(),
        tractionWeight = item["tractionWeight"].asString(),
        ratedWeight = item["ratedWeight"].asString(),
        axlesNumber = item["axlesNumber"].asString(),
        truckMeasure = item["truckMeasure"].asString(),
        truckSeating = item["truckSeating"].asString(),
        keysCount = item["keysCount"].asString(),
        cartype = item["cartype"].asString(),
        scrapDate = item["scrapDate"].asString(),
        showCustomerMaintain = item["showCustomerMaintain"].asBoolean(),
        maintenance = item["maintenance"].asString(),
        showCustomerMaintain2 = item["showCustomerMaintain2"].asBoolean(),
        claimSettlement = item["claimSettlement"].asString(),
        showCustomerBattery = item["showCustomerBattery"].asBoolean(),
        batteryReport = item["batteryReport"].asString(),
        showCustomerMileagerecord = item["showCustomerMileagerecord"].asBoolean(),
        mileagerecord = item["mileagerecord"].asString(),
        introduce = item["introduce"].asString(),
        detectionReportId = item["detectionReportId"].asLong(),
        detectionReport = item["detectionReport"].asString(),
        carId = item["carId"].asString(),
        isAccident = item["isAccident"].asBoolean(),
        customizedImg = item["customizedImg"].asBoolean(),
        carConditionReportImg = item["carConditionReportImg"].toInfoImageList(),
        carStatusReportImg = item["carStatusReportImg"].toInfoImageList(),
        carFlawImg = item["carFlawImg"].toInfoImageList(),
        uinfo = item["uinfo"].toInfoUinfo(),
    )
}

/**
 * This accepts an object with "list" and "first", or a bare array in List, JSONArray or JSON-text
 * form. Anything else yields an empty list.
 */
private fun Any?.toInfoImageList(): InfoImageList {
    if (this is InfoImageList) return this
    val map = asMap()
    if (map != null) {
        return InfoImageList(
            list = map["list"].asMapList().map { item -> item.toInfoImageItem() },
            first = map["first"].asString(),
        )
    }
    return InfoImageList(list = asMapList().map { item -> item.toInfoImageItem() })
}

private fun Map<String, Any?>.toInfoImageItem(): InfoImageItem {
    return InfoImageItem(
        url = this["url"].asString(),
        type = this["type"].asString(),
    )
}

private fun Any?.toInfoUinfo(): InfoUinfo {
    if (this is InfoUinfo) return this
    val item = asMap() ?: return InfoUinfo()
    return InfoUinfo(
        wx = item["wx"].asString(),
        phone = item["phone"].asString(),
        portraitUrl = item["portraitUrl"].asString(),
        nickname = item["nickname"].asString(),
        userId = item["userId"].asLong(),
    )
}

private fun Any?.toInfoShop(): InfoShop {
    if (this is InfoShop) return this
    val item = asMap() ?: return InfoShop()
    return InfoShop(
        storeId = item["storeId"].asLong(),
    )
}

/**
 * Keys are stringified with toString, so 1 and "1" collide and the last one wins. A String must
 * parse as a JSON object, otherwise the result is null rather than an exception.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // JSONObject.NULL becomes null so it reads the same as a missing key. Nested objects and
        // arrays are kept as-is and converted later by asMap or asMapList.
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            else -> value
        }
    }
    return result
}

/**
 * Elements that are not map-like are dropped, and unparseable text gives an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { item -> item.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asMap() }
        is String -> runCatching {
            val array = JSONArray(this)
            (0 until array.length()).mapNotNull { index -> array.opt(index).asMap() }
        }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Blank entries are dropped, including elements that are neither strings, numbers nor booleans.
 */
private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }
        is JSONArray -> (0 until length()).mapNotNull { index ->
            opt(index).asString().takeIf { it.isNotBlank() }
        }
        is String -> {
            val trimmed = trim()
            if (trimmed.isBlank()) return emptyList()
            // Text that is not a JSON array is kept as a single entry.
            runCatching {
                val array = JSONArray(trimmed)
                (0 until array.length()).mapNotNull { index ->
                    array.opt(index).asString().takeIf { it.isNotBlank() }
                }
            }.getOrElse { listOf(trimmed) }
        }
        else -> emptyList()
    }
}

private fun Any?.asString(default: String = ""): String {
    return when (this) {
        // Nested objects and arrays fall to the default instead of being turned into text.
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * Fractions truncate toward zero, so 12.7 and "12.7" both give 12. A numeric string beyond Long
 * range goes through Double and saturates, so "99999999999999999999" gives Long.MAX_VALUE.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Numbers go through toInt first, so 0.5 counts as false. Strings are trimmed and lowercased, and
 * unrecognised text falls back to the default rather than to false.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes", "y", "是" -> true
            "0", "false", "no", "n", "否" -> false
            else -> default
        }
        else -> default
    }
}
