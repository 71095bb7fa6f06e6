/*
 * Converts loosely typed maps, org.json objects and JSON text into VinCarInfo and Bill models, and
 * turns VinCarInfo back into a flat route map. Each scalar field passes through small converters
 * (asString, asInt, asLong, asDouble, asBoolean) that return a default instead of throwing on
 * missing, JSONObject.NULL or malformed values. Nested entries are normalized by asMap, which
 * accepts a Map, a JSONObject or JSON text and recursively turns JSONObjects into LinkedHashMaps.
 * The converters keep no state; the only shared value is vinService.
 */
@file:JvmName("VinServiceKt")

package cn.valrorio.common.services

import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.DijiaInfo
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.MoneyInfo
import cn.valrorio.common.models.ProfitSetting
import org.json.JSONArray
import org.json.JSONObject

/**
 * Created once, when this file's VinServiceKt class is initialized, and shared by every caller;
 * Java code reads it through VinServiceKt.getVinService().
 */
val vinService: VinService = VinService.getInstance()

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    return asMap(this[key])
}

/**
 * Missing or null keys become empty strings. carModelId falls back to cheXingId, and guidePrice to
 * zhidaojia, only when the first key is absent, null or JSONObject.NULL, because asString returns
 * any other String, even a blank one, unchanged. The source map itself is stored as rawData.
 */
internal fun Map<String, Any?>.toVinCarInfo(): VinCarInfo {
    return VinCarInfo(
        carId = asString(this["carId"]),
        carBrand = asString(this["carBrand"]),
        carSeries = asString(this["carSeries"]),
        carModel = asString(this["carModel"]),
        year = asString(this["year"]),
        carBrandId = asString(this["carBrandId"]),
        carSeriesId = asString(this["carSeriesId"]),
        carModelId = asString(this["carModelId"], asString(this["cheXingId"])),
        guidePrice = asString(this["guidePrice"], asString(this["zhidaojia"])),
        logo = asString(this["logo"]),
        rawData = this,
    )
}

// Entries of the raw data take precedence over the parsed fields.
internal fun VinCarInfo.toRouteMap(): Map<String, Any?> {
    // The raw map is added with +, which overwrites equal keys. For example, raw {"carModelId":
    // null, "cheXingId": "77"} parses to carModelId "77", but the route map ends with carModelId
    // null. Raw keys with no parsed field, such as cheXingId, pass through.
    return mapOf(
        "carId" to carId,
        "carBrand" to carBrand,
        "carSeries" to carSeries,
        "carModel" to carModel,
        "year" to year,
        "carBrandId" to carBrandId,
        "carSeriesId" to carSeriesId,
        "carModelId" to carModelId,
        "guidePrice" to guidePrice,
        "logo" to logo,
    ) + rawData
}

/**
 * Every field goes through a lenient converter, so a sparse or partly malformed map still yields a
 * complete Bill, with "", 0, 0L, 0.0 or false where values are missing. carSystem uses carSeries
 * when carSystem is absent or null. Nested money, dijia, image and profit entries may arrive as
 * maps, JSONObjects or JSON text.
 */
internal fun Map<String, Any?>.toBill(): Bill {
    return Bill(
        billId = asLong(this["billId"]),
        bookId = asLong(this["bookId"]),
        bookRole = asString(this["bookRole"]),
        billType = asString(this["billType"]),
        carId = asString(this["carId"]),
        carBrand = asString(this["carBrand"]),
        carBrandId = asString(this["carBrandId"]),
        carSystem = asString(this["carSystem"], asString(this["carSeries"])),
        carSeriesId = asString(this["carSeriesId"]),
        carType = asString(this["carType"]),
        carInfoType = asString(this["carInfoType"]),
        carColor = asString(this["carColor"]),
        carGearbox = asString(this["carGearbox"]),
        carMotor = asString(this["carMotor"]),
        driveMode = asString(this["driveMode"]),
        energyType = asString(this["energyType"]),
        batteryLife = asString(this["batteryLife"]),
        environmentalStandard = asString(this["environmentalStandard"]),
        truckType = asString(this["truckType"]),
        horsepower = asString(this["horsepower"]),
        truckActuator = asString(this["truckActuator"]),
        truckSeating = asString(this["truckSeating"]),
        trailerType = asString(this["trailerType"]),
        suspendType = asString(this["suspendType"]),
        axlesNumber = asString(this["axlesNumber"]),
        truckMeasure = asString(this["truckMeasure"]),
        zuowei = asInt(this["zuowei"]),
        carLabel = asString(this["carLabel"]),
        vehicleMileage = asString(this["vehicleMileage"]),
        firstLicenceDate = asString(this["firstLicenceDate"]),
        departureDate = asString(this["departureDate"]),
        getCarDate = asString(this["getCarDate"]),
        createTime = asString(this["createTime"]),
        getcarPerson = asString(this["getcarPerson"]),
        getcarPersonId = asLong(this["getcarPersonId"]),
        getCarChannel = asString(this["getCarChannel"]),
        customerSource = asString(this["customerSource"]),
        carLocation = asString(this["carLocation"]),
        licenseNumber = asString(this["licenseNumber"]),
        carVIN = asString(this["carVIN"]),
        carNum = asString(this["carNum"]),
        repeatVin = asString(this["repeatVin"]),
        stockDays = asInt(this["stockDays"]),
        carStatus = asString(this["carStatus"]),
        carStatusDays = asString(this["carStatusDays"]),
        carImage = toImageList(this["carImage"]),
        carVideo = asString(this["carVideo"]),
        allCost = toMoneyInfo(this["allCost"]),
        allSale = toMoneyInfo(this["allSale"]),
        allYeji = toMoneyInfo(this["allYeji"]),
        yingli = toMoneyInfo(this["yingli"]),
        chengben = toMoneyInfo(this["chengben"]),
        lirun = toMoneyInfo(this["lirun"]),
        yeji = toMoneyInfo(this["yeji"]),
        ticheng = toMoneyInfo(this["ticheng"]),
        dijia = toDijiaInfo(this["dijia"]),
        externalBiddingPrice = asString(this["externalBiddingPrice"]),
        priceType = asString(this["priceType"]),
        floorPrice = asString(this["floorPrice"]),
        estPrice = asString(this["estPrice"]),
        assessPrice = asString(this["assessPrice"]),
        soldMoney = toMoneyInfo(this["soldMoney"]),
        saleStatus = asString(this["saleStatus"]),
        saleDate = asString(this["saleDate"]),
        assessDate = asString(this["assessDate"]),
        assessPerson = asString(this["assessPerson"]),
        exitStatus = asInt(this["exitStatus"]),
        exitDate = asString(this["exitDate"]),
        exitPerson = asString(this["exitPerson"]),
        serviceCosts = asInt(this["servCosts"]),
        salePerson = asString(this["salePerson"]),
        salePersonId = asLong(this["salePersonId"]),
        assessStatus = asInt(this["assessStatus"]),
        assessDays = asInt(this["assessDays"]),
        depositLabel = asString(this["depositLabel"]),
        approval = asString(this["approval"]),
        closed = asBoolean(this["closed"]),
        profit = asString(this["profit"]),
        profitSetting = toProfitSetting(this["profitSetting"]),
    )
}

private fun Bill.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "billId" to billId,
        "bookId" to bookId,
        "bookRole" to bookRole,
        "billType" to billType,
        "carId" to carId,
        "carBrand" to carBrand,
        "carBrandId" to carBrandId,
        "carSystem" to carSystem,
        "carSeriesId" to carSeriesId,
        "carType" to carType,
        "carInfoType" to carInfoType,
        "carColor" to carColor,
        "carGearbox" to carGearbox,
        "carMotor" to carMotor,
        "driveMode" to driveMode,
        "energyType" to energyType,
        "batteryLife" to batteryLife,
        "environmentalStandard" to environmentalStandard,
        "truckType" to truckType,
        "horsepower" to horsepower,
        "truckActuator" to truckActuator,
        "truckSeating" to truckSeating,
        "trailerType" to trailerType,
        "suspendType" to suspendType,
        "axlesNumber" to axlesNumber,
        "truckMeasure" to truckMeasure,
        "zuowei" to zuowei,
        "carLabel" to carLabel,
        "vehicleMileage" to vehicleMileage,
        "firstLicenceDate" to firstLicenceDate,
        "departureDate" to departureDate,
        "getCarDate" to getCarDate,
        "createTime" to createTime,
        "getcarPerson" to getcarPerson,
        "getcarPersonId" to getcarPersonId,
        "getCarChannel" to getCarChannel,
        "customerSource" to customerSource,
        "carLocation" to carLocation,
        "licenseNumber" to licenseNumber,
        "carVIN" to carVIN,
        "carNum" to carNum,
        "repeatVin" to repeatVin,
        "stockDays" to stockDays,
        "carStatus" to carStatus,
        "carStatusDays" to carStatusDays,
        "carVideo" to carVideo,
        "saleStatus" to saleStatus,
        "saleDate" to saleDate,
    )
}

/**
 * Never returns null. An absent or unparseable value gives an empty name and 0.0. Text values are
 * parsed, so {"value":"12.5"} and {"value":12.5} produce the same MoneyInfo.
 */
private fun toMoneyInfo(value: Any?): MoneyInfo {
    val map = asMap(value)
    return MoneyInfo(
        name = asString(map?.get("name")),
        value = asDouble(map?.get("value")),
    )
}

/**
 * Follows the same pattern as toMoneyInfo. showChengben is true for true, a nonzero number, or
 * "1"/"true" in any case; anything else is false.
 */
private fun toDijiaInfo(value: Any?): DijiaInfo {
    val map = asMap(value)
    return DijiaInfo(
        showChengben = asBoolean(map?.get("showChengben")),
        name = asString(map?.get("name")),
        value = asDouble(map?.get("value")),
    )
}

/**
 * profitType goes through asInt, so 2, 2.7 and "2" all become 2, while "2.7" becomes 0. The other
 * fields stay strings, and numbers are rendered with toString.
 */
private fun toProfitSetting(value: Any?): ProfitSetting {
    val map = asMap(value)
    return ProfitSetting(
        showProfit = asBoolean(map?.get("showProfit")),
        staffProfitPer = asString(map?.get("staffProfitPer")),
        staffProfitPer2 = asString(map?.get("staffProfitPer2")),
        salePersonProfit = asString(map?.get("salePersonProfit")),
        getcarPersonProfit = asString(map?.get("getcarPersonProfit")),
        profitType = asInt(map?.get("profitType")),
    )
}

private fun toImageList(value: Any?): ImageList {
    // Unlike the other nested builders, a value that is not a map returns ImageList() directly
    // instead of an object built from converter defaults.
    val map = asMap(value) ?: return ImageList()
    return ImageList(
        first = asString(map["first"]),
    )
}

/**
 * Normalizes the three shapes that nested data can take into a String-keyed map. Anything else
 * gives null, which callers turn into default-filled objects.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> {
            // Generic types are erased at runtime, so this cast succeeds for every Map and checks
            // neither key nor value types.
            @Suppress("UNCHECKED_CAST")
            value as? Map<String, Any?>
        }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { asMap(it) }
        is JSONArray -> buildList {
            repeat(length()) { index ->
                asMap(opt(index))?.let { item ->
                    add(item)
                }
            }
        }
        else -> emptyList()
    }
}

/**
 * Recurses into nested JSONObjects, so a whole object tree becomes plain maps. JSONArray values
 * are kept as they are, not converted to lists.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    // A LinkedHashMap keeps entries in whatever order the JSONObject key iterator yields them.
    val result = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = opt(key)
        // JSONObject.NULL is mapped to null, so the converters treat an explicit JSON null the
        // same as a missing key.
        result[key] = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value
            else -> value
        }
    }
    return result
}

/**
 * Non-string values are rendered with toString, so 5 gives "5" and 12.0 gives "12.0". Only null
 * and JSONObject.NULL fall back to defaultValue.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        is String -> value
        null, JSONObject.NULL -> defaultValue
        else -> value.toString()
    }
}

/**
 * Numbers are truncated, so 3.9 gives 3. Strings must be whole integers: "3.9" or " 3" fail
 * toIntOrNull and give defaultValue.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Follows the same rules as asInt but for Long. A numeric id such as 1234567890123 survives intact
 * here, while asInt would overflow it.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Parses decimal text, so "12.5" gives 12.5 and "abc" gives defaultValue. Booleans and other types
 * also give defaultValue.
 */
private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double {
    return when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Any number is truncated before comparison, so 2 gives true and 0.5 gives false. Strings are
 * trimmed and lowercased, so " TRUE " gives true, while "yes" gives defaultValue.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> defaultValue
        }

        else -> defaultValue
    }
}
