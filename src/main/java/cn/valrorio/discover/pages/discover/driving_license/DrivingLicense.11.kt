package cn.valrorio.discover.pages.discover.driving_license

import androidx.compose.runtime.MutableState
import cn.valrorio.common.constants.LicenseLocationData
import org.json.JSONArray
import org.json.JSONObject

// Driving license helpers: building the recognize payload,
// normalizing plate, VIN and date text, parsing car system rows, resolving the location
// from a plate prefix, and converting loosely typed JSON values into maps, lists and scalars.
// It also holds small state setters used by the driving license page.

private fun buildRecognizeData(
    info: DrivingLicenseInfoUi,
    location: DrivingLicenseLocationUi,
    imageUrl: String,
): Map<String, Any?> {
    return mutableMapOf(
        "type" to "drivingLicense",
        "info" to mapOf(
            "plateNumber" to info.plateNumber,
            "vehicleType" to info.vehicleType,
            "owner" to info.owner,
            "useCharacter" to info.useCharacter,
            "address" to info.address,
            "model" to info.model,
            "vin" to info.vin,
            "engineNumber" to info.engineNumber,
            "registerDate" to normalizeDateText(info.registerDate),
            "issueDate" to normalizeDateText(info.issueDate),
        ),
        "img" to stripOssProcess(imageUrl),
        "location" to mapOf(
            "province" to location.province,
            "city" to location.city,
        ),
        "carSystem" to emptyCarSystem(),
    )
}

/**
 * The keys must match parseCarSystemData so both shapes can be used the same way.
 */
private fun emptyCarSystem(): Map<String, String> {
    return mapOf(
        "carSystem" to "",
        "carBrandId" to "",
        "carSeriesId" to "",
        "carId" to "",
        "carMotor" to "",
        "carGearbox" to "",
        "bsx" to "",
        "zhidaojia" to "",
        "huanbaobiaozhun" to "",
        "qudongfangshi" to "",
        "huandian" to "",
        "zuowei" to "",
    )
}

private fun parseCarSystemData(row: Map<String, Any?>): Map<String, String> {
    return mapOf(
        "carSystem" to row["carSystem"].asText(),
        "carBrandId" to row["carBrandId"].asText(),
        "carSeriesId" to row["carSeriesId"].asText(),
        "carId" to row["carId"].asText(),
        "carMotor" to row["carMotor"].asText(),
        "carGearbox" to row["carGearbox"].asText(),
        "bsx" to row["bsx"].asText(),
        "zhidaojia" to row["zhidaojia"].asText(),
        "huanbaobiaozhun" to row["huanbaobiaozhun"].asText(),
        "qudongfangshi" to row["qudongfangshi"].asText(),
        "huandian" to row["huandian"].asText(),
        "zuowei" to row["zuowei"].asText(),
    )
}

private fun processLocationByPlate(
    info: DrivingLicenseInfoUi,
    current: DrivingLicenseLocationUi,
): DrivingLicenseLocationUi {
    // && binds tighter than ||, so this keeps the current location when both province and city are
    // set, or when the plate is too short to hold a prefix.
    if (current.province.isNotBlank() && current.city.isNotBlank() || info.plateNumber.length < 2) {
        return current
    }
    // Uppercasing lets a lowercase letter match, so "粤z12345" looks up "粤Z".
    val prefix = info.plateNumber.take(2).uppercase()
    val matched = LicenseLocationData.items.firstOrNull { it.licencePlate == prefix } ?: return current
    var city = matched.city
    // These prefixes span several cities, so the city is refined from the address.
    val needRefineCity = prefix in setOf("粤Z", "新B", "新N", "新Q", "琼C", "琼D")
    val hongKongAndSpecialAreas = listOf(
        "香港", "澳门", "昌吉", "五家渠", "阿克苏", "阿拉尔", "喀什", "图木舒克",
        "琼海", "文昌", "万宁", "定安", "屯昌", "澄迈", "临高", "五指山", "东方",
        "白沙", "昌江", "乐东", "陵水", "保亭", "琼中",
    )
    if (needRefineCity && info.address.isNotBlank()) {
        // The first name in list order found in the address wins. If none is found, the city from
        // the location data stays.
        val cityInList = hongKongAndSpecialAreas.firstOrNull { info.address.contains(it) }
        if (cityInList != null) {
            city = cityInList
        }
    }
    // Correct a misspelt prefecture name coming from the location data.
    if (city == "巴音郭愣") {
        city = "巴音郭楞"
    }
    return DrivingLicenseLocationUi(
        province = matched.province,
        city = city,
    )
}

private fun normalizeVin(value: String): String {
    return value.replace(Regex("\\s+"), "").uppercase()
}

private fun normalizePlateNumber(value: String): String {
    return value.replace(Regex("\\s+"), "").uppercase()
}

private fun normalizeDateText(value: String): String {
    val text = value.trim()
    if (text.isBlank()) return ""
    // Only the digit count is checked, so YYYYMMDD becomes YYYY-MM-DD even when the month or day
    // is out of range.
    if (text.matches(Regex("^\\d{8}$"))) {
        val year = text.substring(0, 4)
        val month = text.substring(4, 6)
        val day = text.substring(6, 8)
        return "$year-$month-$day"
    }
    if (text.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) {
        return text
    }
    // Any other shape, such as slashes or a time part, gives an empty string, which is what goes
    // into the payload.
    return ""
}

private fun verifyVinCode(value: String): Boolean {
    // This needs exactly 17 uppercase letters or digits, with I, O and Q excluded. Lowercase input
    // fails unless it goes through normalizeVin first.
    return value.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$"))
}

private fun stripOssProcess(value: String): String {
    // Keeps the text before the first "?x-oss-process". A URL without it, or an empty one, comes
    // back unchanged.
    return value.split("?x-oss-process").firstOrNull().orEmpty()
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" wins. If it is absent or not numeric, "status" is used, then 0.
    return this["code"].asInt(this["status"].asInt())
}

private fun Any?.asRecord(): Map<String, Any?>? {
    return when (val value = this) {
        is Map<*, *> -> value as? Map<String, Any?>
        is JSONObject -> value.toRecord()
        is String -> {
            runCatching { JSONObject(value).toRecord() }.getOrNull()
        }
        else -> null
    }
}

private fun JSONObject.toRecord(): Map<String, Any?> {
    return buildMap {
        val iterator = keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            // Nested objects and arrays are converted recursively, and JSONObject.NULL becomes
            // null.
            put(key, normalizeJsonValue(opt(key)))
        }
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(normalizeJsonValue(opt(index)))
        }
    }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toRecord()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

private fun Any?.asText(default: String = ""): String {
    return when (this) {
        // Maps and lists also fall back to the default instead of giving their text.
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> default
    }
}

private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> trim().toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

private fun MutableState<String>.setStringState(value: String) {
    this.value = value
}

private fun MutableState<DrivingLicenseInfoUi>.setInfoState(value: DrivingLicenseInfoUi) {
    this.value = value
}

private fun MutableState<DrivingLicenseLocationUi>.setLocationState(value: DrivingLicenseLocationUi) {
    this.value = value
}

private fun MutableState<String>.setStringState2(value: String) {
    this.value = value
}

private fun MutableState<String>.setStringState3(value: String) {
    this.value = value
}

private fun MutableState<String>.setStringState4(value: String) {
    this.value = value
}

private fun MutableState<String>.setStringState5(value: String) {
    this.value = value
}
