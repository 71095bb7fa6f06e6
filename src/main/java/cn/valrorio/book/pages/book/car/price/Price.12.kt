package cn.valrorio.book.pages.book.car.price

import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil

import org.json.JSONArray
import org.json.JSONObject

private fun Map<String, Any?>?.toPriceBillData(): PriceBillData {
    // A null map yields a default PriceBillData. Missing or mistyped fields become defaults
    // instead of throwing.
    if (this == null) return PriceBillData()
    return PriceBillData(
        billId = asLong(this["billId"]),
        billType = asString(this["billType"]),
        firstLicenceDate = asString(this["firstLicenceDate"]),
        departureDate = asString(this["departureDate"]),
        carType = asString(this["carType"]),
        truckType = asString(this["truckType"]),
        carSystem = asString(this["carSystem"]),
        priceType = asInt(this["priceType"]),
        hallPriceType = asInt(this["hallPriceType"]),
        externalBiddingPrice = asString(this["externalBiddingPrice"]),
        hallPrice = asString(this["hallPrice"]),
        staffMoney = asString(this["staffMoney"]),
        staffPrice = asInt(this["staffPrice"]),
        staffSaleMoney = asString(this["staffSaleMoney"]),
        floorPrice = asString(this["floorPrice"]),
        colleaguePrice = asString(this["colleaguePrice"]),
        wholesalePrice = asString(this["wholesalePrice"]),
        wholesaleDate = normalizeWholesaleDate(asString(this["wholesaleDate"])),
        staffRemarks = asString(this["staffRemarks"]),
        storeRemarks = asString(this["storeRemarks"]),
        colleagueRemarks = asString(this["colleagueRemarks"]),
        wholesaleRemarks = asString(this["wholesaleRemarks"]),
        wholesaleTransfer = asString(this["wholesaleTransfer"]),
        showWholesaleCondition = asBoolean(this["showWholesaleCondition"]),
        showWholesaleMaintenance = asBoolean(this["showWholesaleMaintenance"]),
        maintenanceUrl = asString(this["maintenanceUrl"]),
        claimSettlement = asString(this["claimSettlement"]),
        batteryReport = asString(this["batteryReport"]),
        showColleagueMaintenance = asBoolean(this["showColleagueMaintenance"])
    )
}

/**
 * The wholesaleTransfer and show* flags are not set here, so they keep PriceBillData's defaults.
 */
private fun BillDetail.toPriceBillData(): PriceBillData {
    return PriceBillData(
        billId = billId,
        billType = billType,
        firstLicenceDate = firstLicenceDate,
        departureDate = departureDate,
        carType = carType,
        truckType = truckType,
        carSystem = carSystem,
        priceType = priceType,
        hallPriceType = hallPriceType,
        externalBiddingPrice = externalBiddingPrice,
        hallPrice = hallPrice,
        staffMoney = staffMoney,
        staffPrice = staffPrice,
        staffSaleMoney = staffSaleMoney,
        floorPrice = floorPrice,
        colleaguePrice = colleaguePrice,
        wholesalePrice = wholesalePrice,
        wholesaleDate = normalizeWholesaleDate(wholesaleDate),
        staffRemarks = staffRemarks,
        storeRemarks = storeRemarks,
        colleagueRemarks = colleagueRemarks,
        wholesaleRemarks = wholesaleRemarks,
        maintenanceUrl = maintenanceUrl,
        claimSettlement = claimSettlement,
        batteryReport = batteryReport
    )
}

private fun Map<String, Any?>?.toWholesaleCarData(): WholesaleCarData {
    if (this == null) {
        return WholesaleCarData()
    }
    return WholesaleCarData(
        id = asLong(this["id"], 0L),
        days = asString(this["days"])
    )
}

private fun Map<String, Any?>.toPriceTargetData(): PriceTargetData {
    return PriceTargetData(
        name = asString(this["name"]),
        bookRole = asString(this["bookRole"])
    )
}

private fun PriceBillData.toPayloadMap(): Map<String, Any?> {
    return mapOf(
        "priceType" to priceType,
        "externalBiddingPrice" to externalBiddingPrice,
        "hallPriceType" to hallPriceType,
        "hallPrice" to hallPrice,
        "staffMoney" to staffMoney,
        "staffPrice" to staffPrice,
        "staffSaleMoney" to staffSaleMoney,
        "floorPrice" to floorPrice,
        "colleaguePrice" to colleaguePrice,
        "staffRemarks" to staffRemarks,
        "storeRemarks" to storeRemarks,
        "colleagueRemarks" to colleagueRemarks,
        "wholesalePrice" to wholesalePrice,
        "wholesaleDate" to wholesaleDate,
        "wholesaleRemarks" to wholesaleRemarks
    )
}

private fun PriceBillData.toSaveRequest(bookId: Long, userId: Long): Map<String, Any?> {
    // On duplicate keys the right-hand map wins, so the ids always override payload entries.
    return toPayloadMap() + mapOf(
        "billId" to billId,
        "bookId" to bookId,
        "userId" to userId
    )
}

private fun PriceBillData.carSystemText(): String {
    val prefix = when {
        billType != "新车" && firstLicenceDate.isNotBlank() -> "${firstLicenceDate} "
        billType == "新车" && departureDate.isNotBlank() -> "${departureDate}出厂 "
        else -> ""
    }
    // Private cars and motorcycles skip truckType. trim() only strips the ends, so an empty prefix
    // or carSystem leaves no stray outer space, e.g. prefix "" + "T S" gives "T S".
    val carSystemText = when {
        carType == "私家车" || carType == "摩托车" -> carSystem
        truckType.isBlank() -> carSystem
        else -> "$truckType $carSystem"
    }
    return "$prefix$carSystemText".trim()
}

private fun currentUserId(): Long {
    // A zero or negative runtime id falls back to the logged-in user's id.
    return userService.runtimeUserId?.takeIf { it > 0L } ?: userService.user.userId
}

private fun resolveBillService(billId: Long): BillService? {
    return when {
        // Id 0 skips the registry. Negative ids are still looked up.
        billId == 0L ->
            null

        else ->
            serviceRegistry.getBillService(billId)
    }
}

// Key made of book id, bill id and the route event (or callback id).
private fun pricePageCacheKey(params: Map<String, Any?>): String {
    // The id falls back from route billId to route id to bill.billId, but only when a value is
    // missing or unparseable. An explicit 0 is kept, so with no event or callbackId the key reads
    // like "12|0|".
    val route = params.flattenedRouteMap()
    val bill = asMap(route["bill"])
    val book = asMap(route["book"])
    // A String "id" like "34" parses, while "34a" falls through to bill.billId.
    val billId = asLong(route["billId"], asLong(route["id"], asLong(bill?.get("billId"))))
    val bookId = asLong(route["bookId"], asLong(book?.get("bookId")))
    val event = asString(route["event"]).ifBlank { asString(route["callbackId"]) }
    return "$bookId|$billId|$event"
}

private fun PriceBillData.matchesRouteBill(routeBill: PriceBillData): Boolean {
    // An id of zero or less on either side counts as a match, so only two different positive ids
    // mismatch.
    return billId <= 0L || routeBill.billId <= 0L || billId == routeBill.billId
}

// For a new bill, unset price types fall back to the ones last saved for this book and user.
private fun applyDefaultPriceType(bill: PriceBillData, bookId: Long, userId: Long): PriceBillData {
    // Only new bills (billId <= 0) with a known book and user are filled in, and a saved type only
    // replaces a zero type.
    if (bill.billId > 0L || userId <= 0L || bookId <= 0L) return bill
    return bill.copy(
        priceType = if (bill.priceType != 0) bill.priceType else asInt(StorageUtil.getInstance().getSync("BillPricetype-$bookId-$userId", 0)),
        hallPriceType = if (bill.hallPriceType != 0) bill.hallPriceType else asInt(StorageUtil.getInstance().getSync("BillHallPricetype-$bookId-$userId", 0))
    )
}

private fun saveDefaultPriceType(bookId: Long, userId: Long, hall: Boolean, type: Int) {
    if (userId <= 0L || bookId <= 0L) return
    // The key format must match the one read in applyDefaultPriceType, or saved defaults are never
    // picked up.
    val key = if (!hall) "BillPricetype-$bookId-$userId" else "BillHallPricetype-$bookId-$userId"
    StorageUtil.getInstance().put(key, type)
}

// A bare number of days gets the day unit appended.
private fun normalizeWholesaleDate(value: String): String {
    val text = value.trim()
    if (text.isBlank()) return ""
    // "7" becomes "7天". " 7天 " becomes "7天". "7d" is returned trimmed but otherwise unchanged.
    if (text.endsWith("天")) return text
    return if (text.all { it.isDigit() }) "${text}天" else text
}

private fun priceTypeName(type: Int): String {
    // An unknown type shows "默认".
    return BillData.priceType.firstOrNull { it.value == type }?.label ?: "默认"
}

private fun priceTypeIcon(type: Int): String {
    return when {
        // A type of zero or less means no icon, and the result is an empty string.
        type > 0 ->
            "https://download.example/app/price/$type.png"

        else ->
            ""
    }
}

private fun Map<String, Any?>.responseCode(): Int {
    // "status" is used only when "code" is absent or unparseable. If both are absent the result is
    // 0.
    return asInt(this["code"], asInt(this["status"]))
}

private fun Map<String, Any?>.messageText(fallback: String): String {
    return asString(this["msg"], fallback)
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    return asMap(this[key])
}

/**
 * A String is parsed as a JSON object, and invalid JSON gives null. Map keys are stringified with
 * toString().
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) {
        return null
    }
    return when (value) {
        is Map<*, *> ->
            value.entries.associate { entry ->
                entry.key.toString() to entry.value
            }

        is JSONObject ->
            value.toMapValue()

        is String ->
            runCatching { JSONObject(value).toMapValue() }.getOrNull()

        else ->
            null
    }
}

/**
 * Nested objects and arrays are converted recursively, so callers see only Map, List and Kotlin
 * null.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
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
        null,
        JSONObject.NULL ->
            null

        is JSONObject ->
            value.toMapValue()

        is JSONArray ->
            value.toListValue()

        else ->
            value
    }
}

/**
 * Strings are returned as-is, even when blank. Maps, lists and other types give the fallback.
 */
private fun asString(value: Any?, fallback: String = ""): String {
    return when (value) {
        null,
        JSONObject.NULL ->
            fallback

        is String ->
            value

        is Number,
        is Boolean ->
            value.toString()

        else ->
            fallback
    }
}

/**
 * A Double is truncated (3.9 gives 3), but the String "3.9" fails to parse and gives the fallback.
 */
private fun asLong(value: Any?, fallback: Long = 0L): Long {
    return when (value) {
        null,
        JSONObject.NULL ->
            fallback

        is Number ->
            value.toLong()

        is String ->
            value.toLongOrNull() ?: fallback

        is Boolean ->
            if (value) 1L else 0L

        else ->
            fallback
    }
}

/**
 * Number.toInt() on a Long outside the Int range does not clamp to the Int bounds.
 */
private fun asInt(value: Any?, fallback: Int = 0): Int {
    return when (value) {
        null,
        JSONObject.NULL ->
            fallback

        is Number ->
            value.toInt()

        is String ->
            value.toIntOrNull() ?: fallback

        is Boolean ->
            if (value) 1 else 0

        else ->
            fallback
    }
}

/**
 * A Number is true only when toInt() is 1, so 2 is false and 1.5 is true. Strings other than
 * 1/0/true/false (case-insensitive) give the fallback.
 */
private fun asBoolean(value: Any?, fallback: Boolean = false): Boolean {
    return when (value) {
        null,
        JSONObject.NULL ->
            fallback

        is Boolean ->
            value

        is Number ->
            value.toInt() == 1

        is String ->
            when (value.trim().lowercase()) {
                "1",
                "true" ->
                    true

                "0",
                "false" ->
                    false

                else ->
                    fallback
            }

        else ->
            fallback
    }
}
