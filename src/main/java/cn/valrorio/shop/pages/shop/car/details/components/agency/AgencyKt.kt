/*
 * Turns loosely typed page data (maps, JSONObject values or JSON strings) into typed agency
 * models, and turns a bill back into a plain nested map. toAgencyPageParams picks the source map
 * and hands each section to a private converter, which descends into nested sections through more
 * converters. Every converter returns its input unchanged if it is already the typed model, uses a
 * default-built model when the input cannot be read as a map, and reads each field through
 * asString, asLong or asBoolean, which fall back to defaults rather than throw. shouldShowPrice
 * and normalizePriceText decide whether and how a price is displayed.
 */
package cn.valrorio.shop.pages.shop.car.details.components.agency

import cn.valrorio.common.services.bookService
import org.json.JSONObject

// Prices are shown for "微店" sources, and for "车商内网" sources unless the car's book is one of the known books.
internal fun shouldShowPrice(bill: AgencyBill, car: AgencyCar): Boolean {
    // Order matters: the "微店" check returns first, and every type other than the two named here
    // hides the price.
    if (bill.from.type == "微店") return true
    if (bill.from.type != "车商内网") return false
    val bookId = car.bookId
    // A missing bookId parses to 0 through asLong, so it shows the price without consulting
    // bookService.
    if (bookId <= 0) return true
    // getBooks is queried on every call; for example, bookId 5 with a book 5 in the list gives
    // false.
    return bookService.getBooks().none { it.bookId == bookId }
}

/**
 * Trims first, so "  12 " gives "12", while an empty or whitespace-only value gives "/".
 */
internal fun normalizePriceText(priceValue: String): String {
    val trimmed = priceValue.trim()
    return trimmed.ifBlank { "/" }
}

// Helpers that turn loosely typed page data into typed agency models.
internal fun Map<String, Any?>.toAgencyPageParams(): AgencyPageParams {
    // When "data" holds a map, a JSONObject or a JSON object string, every field is read from it
    // and the root keys are ignored; otherwise the root itself is the source.
    val dataMap = this["data"].asMap()
    val source = dataMap ?: this
    // "isMarket" wins, and "is_market" is only the fallback; for example, isMarket "maybe" with
    // is_market 1 gives true.
    return AgencyPageParams(
        bill = source["bill"].toAgencyBill(),
        car = source["car"].toAgencyCar(),
        shop = source["shop"].toAgencyShop(),
        isMarket = source["isMarket"].asBoolean(source["is_market"].asBoolean())
    )
}

private fun Any?.toAgencyBill(): AgencyBill {
    if (this is AgencyBill) return this
    val map = this.asMap() ?: return AgencyBill()
    return AgencyBill(
        billId = map["billId"].asLong(),
        sbId = map["sbId"].asLong(),
        bookId = map["bookId"].asLong(),
        storeId = map["storeId"].asLong(),
        fromPerson = map["fromPerson"].toAgencyFromPerson(),
        from = map["from"].toAgencyFromData()
    )
}

private fun Any?.toAgencyFromPerson(): AgencyFromPerson {
    if (this is AgencyFromPerson) return this
    val map = this.asMap() ?: return AgencyFromPerson()
    return AgencyFromPerson(userId = map["userId"].asLong())
}

private fun Any?.toAgencyFromData(): AgencyFromData {
    if (this is AgencyFromData) return this
    val map = this.asMap() ?: return AgencyFromData()
    return AgencyFromData(
        type = map["type"].asString(),
        storeId = map["storeId"].asLong(),
        userId = map["userId"].asLong(),
        fromShopUserId = map["fromShopUserId"].asLong(),
        storePortrait = map["storePortrait"].asString(),
        storeName = map["storeName"].asString(),
        nickname = map["nickname"].asString(),
        wx = map["wx"].asString(),
        phone = map["phone"].asString(),
        showTip = map["showTip"].asBoolean(),
        bookName = map["bookName"].asString(),
        portraitUrl = map["portraitUrl"].asString(),
        salePrice = map["salePrice"].asString(),
        floorPrice = map["floorPrice"].asString(),
        sbId = map["sbId"].asLong(),
        agencyRemarks = map["agencyRemarks"].asString(),
        storeLocation = map["storeLocation"].toAgencyStoreLocation()
    )
}

private fun Any?.toAgencyStoreLocation(): AgencyStoreLocation {
    if (this is AgencyStoreLocation) return this
    val map = this.asMap() ?: return AgencyStoreLocation()
    return AgencyStoreLocation(
        address = map["address"].asString(),
        province = map["province"].asString(),
        city = map["city"].asString(),
        location = map["location"].toAgencyLocationData()
    )
}

private fun Any?.toAgencyCar(): AgencyCar {
    if (this is AgencyCar) return this
    val map = this.asMap() ?: return AgencyCar()
    return AgencyCar(
        id = map["id"].asLong(),
        sbId = map["sbId"].asLong(),
        billId = map["billId"].asLong(),
        storeId = map["storeId"].asLong(),
        bookId = map["bookId"].asLong(),
        colleaguePrice = map["colleaguePrice"].asString(),
        citywideOrder = map["citywideOrder"].toAgencyCitywideOrder(),
        oilCost = map["oilCost"].toAgencyOilCost()
    )
}

private fun Any?.toAgencyCitywideOrder(): AgencyCitywideOrder {
    if (this is AgencyCitywideOrder) return this
    val map = this.asMap() ?: return AgencyCitywideOrder()
    // Missing or unreadable statuses become "未申请" and "待处理" instead of the usual empty string.
    return AgencyCitywideOrder(
        status = map["status"].asString("未申请"),
        applyStatus = map["applyStatus"].asString("待处理")
    )
}

private fun Any?.toAgencyOilCost(): AgencyOilCost {
    if (this is AgencyOilCost) return this
    val map = this.asMap() ?: return AgencyOilCost()
    return AgencyOilCost(location = map["location"].toAgencyLocationData())
}

private fun Any?.toAgencyLocationData(): AgencyLocationData {
    if (this is AgencyLocationData) return this
    val map = this.asMap() ?: return AgencyLocationData()
    return AgencyLocationData(
        location = map["location"].toAgencyLocationPoint(),
        title = map["title"].asString()
    )
}

private fun Any?.toAgencyLocationPoint(): AgencyLocationPoint {
    if (this is AgencyLocationPoint) return this
    val map = this.asMap() ?: return AgencyLocationPoint()
    return AgencyLocationPoint(
        lng = map["lng"].asString(),
        lat = map["lat"].asString()
    )
}

private fun Any?.toAgencyShop(): AgencyShop {
    if (this is AgencyShop) return this
    val map = this.asMap() ?: return AgencyShop()
    return AgencyShop(
        storeId = map["storeId"].asLong(),
        storeRole = map["storeRole"].asString(),
        market = map["market"].asBoolean()
    )
}

/**
 * The four id parameters let a caller override the top-level ids while keeping fromPerson and
 * from. The keys match those read by toAgencyBill, so the result parses back into an equal bill.
 */
internal fun AgencyBill.toRouteMap(
    billId: Long = this.billId,
    sbId: Long = this.sbId,
    bookId: Long = this.bookId,
    storeId: Long = this.storeId
): Map<String, Any?> = mapOf(
    "billId" to billId,
    "sbId" to sbId,
    "bookId" to bookId,
    "storeId" to storeId,
    "fromPerson" to mapOf("userId" to fromPerson.userId),
    "from" to mapOf(
        "type" to from.type,
        "storeId" to from.storeId,
        "userId" to from.userId,
        "fromShopUserId" to from.fromShopUserId,
        "storePortrait" to from.storePortrait,
        "storeName" to from.storeName,
        "nickname" to from.nickname,
        "wx" to from.wx,
        "phone" to from.phone,
        "showTip" to from.showTip,
        "bookName" to from.bookName,
        "portraitUrl" to from.portraitUrl,
        "salePrice" to from.salePrice,
        "floorPrice" to from.floorPrice,
        "sbId" to from.sbId,
        "agencyRemarks" to from.agencyRemarks,
        "storeLocation" to from.storeLocation.toRouteMap()
    )
)

/**
 * The nesting mirrors toAgencyStoreLocation, toAgencyLocationData and toAgencyLocationPoint, with
 * the point nested under "location" twice.
 */
private fun AgencyStoreLocation.toRouteMap(): Map<String, Any?> = mapOf(
    "address" to address,
    "province" to province,
    "city" to city,
    "location" to mapOf(
        "title" to location.title,
        "location" to mapOf("lng" to location.location.lng, "lat" to location.location.lat)
    )
)

// Accepts a Map, a JSONObject or a JSON string; anything else gives null.
private fun Any?.asMap(): Map<String, Any?>? {
    // Map keys are stringified, so a null key becomes "null", and when two keys share a string
    // form, the later entry wins. A string that is not a JSON object yields null through
    // runCatching.
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = opt(key)
        // JSONObject.NULL becomes null, so the as* readers treat it as absent. Nested JSONObject
        // values are kept as they are, and asMap parses them when their converter runs.
        result[key] = if (value == JSONObject.NULL) null else value
    }
    return result
}

private fun Any?.asString(default: String = ""): String {
    // Numbers are stringified, so 12.0 gives "12.0". JSON arrays, objects and other types give the
    // default.
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * A string is tried first as a whole number, then as a decimal that is truncated, so "12.9" gives
 * 12 and "abc" gives the default. A true value gives 1.
 */
private fun Any?.asLong(default: Long = 0): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * Numbers go through toInt, so 0.5 becomes 0 and gives false. Strings are trimmed and matched
 * without regard to case, and unrecognised text gives the default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "y", "yes" -> true
            "0", "false", "n", "no" -> false
            else -> default
        }
        else -> default
    }
}
