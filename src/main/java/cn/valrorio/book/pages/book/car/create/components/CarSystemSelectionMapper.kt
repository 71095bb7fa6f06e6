/*
 * Copies a car selection, given as a loosely typed map, onto the bill held by BillService. The
 * public entry point sets the car type, the bill type and the shared ids. It then picks one of
 * three branch functions by the bill's resulting car type, and each branch reads its own keys.
 * Every value passes through asSelectionString, which turns null, JSONObject.NULL, blank or
 * unsupported values into a default and trims the result. asSelectionMap lets the truck branch
 * accept a nested map, a JSONObject or JSON text, and each branch fetches the bill from
 * billService again and changes it in place.
 */
package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail
import org.json.JSONObject

fun applyCrossTemplateCarSystemSelection(billService: BillService, data: Map<String, Any?>) {
    val bill = billService.getBill()
    // Both values fall back to the bill's current ones when the map lacks them, so an unrecognised
    // car type fails the set check below and the old type stays.
    val carType = asSelectionString(data["carType"], bill.carType)
    val billType = asSelectionString(data["billType"], bill.billType)

    if (carType in setOf("私家车", "卡车货车", "摩托车")) {
        bill.carType = carType
    }
    if (billType.isNotBlank()) {
        bill.billType = billType
    }

    // carSystem has no fallback, so a missing key clears the stored value.
    bill.carSystem = asSelectionString(data["carSystem"])
    // Each id prefers the first key and falls back to the alternate one; for example, with
    // carBrandId absent and pinpaiId = 12 the result is "12".
    bill.carBrandId = asSelectionString(data["carBrandId"], asSelectionString(data["pinpaiId"]))
    bill.carSeriesId = asSelectionString(data["carSeriesId"], asSelectionString(data["chexiId"]))
    bill.carId = asSelectionString(data["carId"], asSelectionString(data["chexingId"]))

    // Dispatch reads bill.carType after the update above, so an unknown incoming type runs the
    // branch for the bill's previous type, and any other stored type runs no branch.
    when (bill.carType) {
        "私家车" -> applyPrivateCarSelection(billService, data)
        "卡车货车" -> applyTruckCarSelection(billService, data)
        "摩托车" -> applyMotorCarSelection(billService, data)
    }
}

private fun applyPrivateCarSelection(billService: BillService, data: Map<String, Any?>) {
    val bill = billService.getBill()
    val energy = asSelectionString(data["nengyuanleixing"])
    var carMotor = asSelectionString(data["carMotor"])

    // The exact match must be tested before contains("混合"), because "插电式混合动力" also contains "混合";
    // for example, carMotor "1.5T" becomes "插电式混动 1.5T".
    if (energy == "插电式混合动力") {
        carMotor = withPrefix(carMotor, "插电式混动")
    } else if (energy.contains("混合")) {
        carMotor = withPrefix(carMotor, "混动")
    } else if (energy.contains("柴油")) {
        carMotor = withPrefix(carMotor, "柴油")
    }

    bill.carMotor = carMotor
    bill.carGearbox = asSelectionString(data["carGearbox"])
    bill.environmentalStandard = asSelectionString(data["huanbaobiaozhun"])
    bill.driveMode = asSelectionString(data["qudongfangshi"]).ifBlank { "前置前驱" }
    // energyType copies carMotor only when it is exactly "纯电动" or "氢燃料"; a prefixed motor never
    // matches, so energy is used instead.
    bill.energyType = if (bill.carMotor == "纯电动" || bill.carMotor == "氢燃料") {
        bill.carMotor
    } else {
        energy
    }

    // huandian is written only for "二手车" bills, where "支持" maps to "-" and anything else maps to
    // ""; other bill types keep their stored value.
    if (bill.billType == "二手车") {
        bill.huandian = if (asSelectionString(data["huandian"]) == "支持") "-" else ""
    }
    bill.zuoweishu = asSelectionString(data["zuoweishu"])
}

private fun applyTruckCarSelection(billService: BillService, data: Map<String, Any?>) {
    val bill = billService.getBill()
    // A missing or unparsable carInfo becomes an empty map, which clears every truck field below
    // to "".
    val carInfo = data["carInfo"].asSelectionMap() ?: emptyMap()

    bill.truckType = asSelectionString(carInfo["truckType"])
    bill.truckActuator = asSelectionString(carInfo["truckActuator"])
    bill.horsepower = asSelectionString(carInfo["horsepower"])
    bill.tonnageLevel = asSelectionString(carInfo["tonnageLevel"])
    bill.motorBrand = asSelectionString(carInfo["motorBrand"])
    bill.energyType = asSelectionString(carInfo["energyType"])
    bill.displacement = asSelectionString(carInfo["displacement"])
    bill.truckGearbox = asSelectionString(carInfo["truckGearbox"])
    bill.truckL = asSelectionString(carInfo["truckL"])
    bill.truckW = asSelectionString(carInfo["truckW"])
    bill.truckH = asSelectionString(carInfo["truckH"])
    bill.rearAxle = asSelectionString(carInfo["rearAxle"])
    bill.tractionWeight = asSelectionString(carInfo["tractionWeight"])
    bill.truckSeating = asSelectionString(carInfo["truckSeating"])
    bill.selfWeight = asSelectionString(carInfo["selfWeight"])
    bill.ratedWeight = asSelectionString(carInfo["ratedWeight"])
    bill.loadWeight = asSelectionString(carInfo["loadWeight"])
    bill.containerLength = asSelectionString(carInfo["containerLength"])
    bill.containerType = asSelectionString(carInfo["containerType"])
    bill.trailerType = asSelectionString(carInfo["trailerType"])
    bill.suspendType = asSelectionString(carInfo["suspendType"])
    bill.axlesNumber = asSelectionString(carInfo["axlesNumber"])
    bill.truckMeasure = asSelectionString(carInfo["truckMeasure"])
    bill.agitatorTank = asSelectionString(carInfo["agitatorTank"])
    // Motor and gearbox prefer the top-level keys and fall back to the carInfo motor brand and
    // truck gearbox.
    bill.carMotor = asSelectionString(data["carMotor"], asSelectionString(carInfo["motorBrand"]))
    bill.carGearbox = asSelectionString(data["carGearbox"], asSelectionString(carInfo["truckGearbox"]))
}

private fun applyMotorCarSelection(billService: BillService, data: Map<String, Any?>) {
    val bill = billService.getBill()
    bill.ctype = asSelectionString(data["cartype"])
    bill.carMotor = asSelectionString(data["carMotor"])
    bill.carGearbox = asSelectionString(data["carGearbox"])
    bill.motorPailiang = asSelectionString(data["pailiang"])
    bill.motorCooldown = asSelectionString(data["cooldown"])
    bill.motorCylinder = asSelectionString(data["cylinder"])
}

private fun withPrefix(value: String, prefix: String): String {
    // Blank input yields "" rather than a bare prefix.
    if (value.isBlank()) return ""
    return "$prefix $value"
}

private fun Any?.asSelectionMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> buildMap {
            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // opt returns the raw value, including JSONObject.NULL, which asSelectionString
                // treats as missing.
                put(key, opt(key))
            }
        }

        is String -> runCatching { JSONObject(this).asSelectionMap() }.getOrNull()
        else -> null
    }
}

/**
 * Trimming happens after the default is chosen, so the default is trimmed as well; numbers and
 * booleans are stringified (3.0 gives "3.0"), while lists, maps and JSONObjects fall back to the
 * default.
 */
private fun asSelectionString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value.ifBlank { defaultValue }
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }.trim()
}
