package cn.valrorio.msg.pages.msg.chat.components.chat_list

// Converters that read chat car data, images and maps from loose values.

private fun Any?.toChatListCarData(): ChatListCarData {
    // Non-map input yields a car with every field at its default.
    if (this is ChatListCarData) return this
    val m = asMap() ?: return ChatListCarData()
    return ChatListCarData(
        id = m["id"].asString(),
        billId = m["billId"].asString(),
        // Strings stay as they are; other values become image info when they read as a map, else stay raw.
        carImg = m["carImg"]?.let { raw ->
            if (raw is String) raw else raw.asMap()?.toCarImageInfo() ?: raw
        },
        carImgList = m["carImgList"].asCarImageDataList(),
        carImage = m["carImage"].asMap()?.toCarImageInfo() ?: ChatListCarImageInfo(),
        img = m["img"].asString(),
        carVideo = m["carVideo"].asString(),
        billType = m["billType"].asString(),
        carType = m["carType"].asString(),
        carSystem = m["carSystem"].asString(),
        carBrand = m["carBrand"].asString(),
        carSeries = m["carSeries"].asString(),
        carModel = m["carModel"].asString(),
        name = m["name"].asString(),
        firstLicenceDate = m["firstLicenceDate"].asString(),
        vehicleMileage = m["vehicleMileage"].asString(),
        truckType = m["truckType"].asString(),
        truckActuator = m["truckActuator"].asString(),
        trailerType = m["trailerType"].asString(),
        suspendType = m["suspendType"].asString(),
        axlesNumber = m["axlesNumber"].asString(),
        truckSeating = m["truckSeating"].asString(),
        carMotor = m["carMotor"].asString(),
        environmentalStandard = m["environmentalStandard"].asString(),
        carLocation = m["carLocation"].asString(),
        location = m["location"].asString(),
        wholesalePrice = m["wholesalePrice"].asString(),
        salePrice = m["salePrice"].asString(),
        price = m["price"].asString(),
        priceTxt = m["priceTxt"].asString(),
        carVIN = m["carVIN"].asString()
    )
}

private fun Map<String, Any?>.toCarImageInfo(): ChatListCarImageInfo {
    return ChatListCarImageInfo(
        first = this["first"].asString(),
        list = this["list"].asCarImageDataList()
    )
}

private fun Any?.asCarImageDataList(): List<ChatListCarImageData> {
    return when (this) {
        is List<*> -> mapNotNull { it.asCarImageDataOrNull() }
        is org.json.JSONArray -> buildList {
            for (index in 0 until length()) {
                // Entries that are not maps are skipped, so the result can be shorter than the
                // array and indexes do not line up.
                add(opt(index).asCarImageDataOrNull() ?: continue)
            }
        }
        is String -> runCatching { org.json.JSONArray(this).asCarImageDataList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asCarImageDataOrNull(): ChatListCarImageData? {
    val m = asMap() ?: return null
    return ChatListCarImageData(
        url = m["url"].asString()
    )
}

/**
 * Keys are stringified; if two keys give the same text, the later entry wins. Malformed JSON text
 * gives null, not an exception.
 */
private fun Any?.asMap(): Map<String, Any?>? =
    when (this) {
        is Map<*, *> -> entries.associate { (k, v) -> k.toString() to v }
        is org.json.JSONObject -> toMap()
        is String -> runCatching { org.json.JSONObject(this).toMap() }.getOrNull()
        else -> null
    }

private fun org.json.JSONObject.toMap(): Map<String, Any?> =
    buildMap {
        // JSONObject.NULL becomes a real null here, so the as* readers fall back to their defaults
        // instead of reading the text "null".
        keys().forEach { key -> put(key, opt(key).takeUnless { it == org.json.JSONObject.NULL }) }
    }

/**
 * Maps, lists and null all give the default, never their text form.
 */
private fun Any?.asString(default: String = ""): String =
    when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }

private fun Any?.asLong(default: Long = 0L): Long =
    when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        else -> default
    }

private fun Any?.asInt(default: Int = 0): Int =
    when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: default
        else -> default
    }

private fun Any?.asDouble(default: Double = 0.0): Double =
    when (this) {
        is Number -> toDouble()
        is String -> trim().toDoubleOrNull() ?: default
        else -> default
    }

/**
 * Numbers are truncated before the zero test, so 0.5 reads as false.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean =
    when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().let { text ->
            when {
                // Only "true", "false", "1" and "0" are read; any other text, such as "2" or
                // "yes", gives the default.
                text.equals("true", ignoreCase = true) || text == "1" -> true
                text.equals("false", ignoreCase = true) || text == "0" -> false
                else -> default
            }
        }
        else -> default
    }
