package cn.valrorio.book.pages.book.customer.customer.components.success

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerBillInfo
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemCarBrand
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemCarImage
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemDisCarSystem
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemPerson
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerSoldInfo
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import org.json.JSONObject

/**
 * A null record yields an object built entirely from each as-helper's default.
 */
private fun Map<String, Any?>?.toSoldStatisticsData(): CustomerSuccessStatisticsData {
    val record = this ?: emptyMap()
    return CustomerSuccessStatisticsData(
        record["cost"].asDouble(),
        record["sale"].asDouble(),
        record["profit"].asDouble(),
    )
}

private fun Map<String, Any?>.toCustomerListItem(): CustomerListItem {
    return CustomerListItem(
        id = this["id"].asLong(),
        followPersonId = this["followPersonId"].asLong(),
        noAuth = this["noAuth"].asBoolean(),
        noSold = this["noSold"].asBoolean(),
        readStatus = this["readStatus"].asString(),
        type = this["type"].asString(),
        sell = this["sell"].asBoolean(),
        matchCount = this["matchCount"].asInt(),
        bidsReadStatus = this["bidsReadStatus"].asString(),
        customerOrigin = this["customerOrigin"].asString(),
        nickname = this["nickname"].asString(),
        sex = this["sex"].asString("\u7537"),
        level = this["level"].asInt(),
        imgList = this["imgList"].asStringList(),
        targetCarId = this["targetCarId"].asLong(),
        targetType = this["targetType"].asString(),
        bindBill = this["bindBill"].asMap().toCustomerBillInfo(),
        bill = this["bill"].asMap().toCustomerBillInfo(),
        disCarSystem = CustomerItemDisCarSystem((this["disCarSystem"].asMap() ?: emptyMap())["carSystem"].asString()),
        disFirstLicenceDate = this["disFirstLicenceDate"].asString(),
        createPerson = this["createPerson"].asMap().toCustomerItemPerson(),
        createTime = this["createTime"].asString(),
        followPerson = this["followPerson"].asMap().toCustomerItemPerson(),
        followCount = this["followCount"].asInt(),
        lastFollowTime = this["lastFollowTime"].asString(),
        nextFollowDate = this["nextFollowDate"].asString(),
        buyType = this["buyType"].asString(),
        startPrice = this["startPrice"].asString(),
        endPrice = this["endPrice"].asString(),
        carTypes = this["carTypes"].asStringList(),
        carAge = this["carAge"].asString(),
        startAge = this["startAge"].asString(),
        endAge = this["endAge"].asString(),
        carBrands = this["carBrands"].asRecordList().map { it.toCustomerItemCarBrand() },
        outColors = this["outColors"].asStringList(),
        innerColors = this["innerColors"].asStringList(),
        buyPoints = this["buyPoints"].asStringList(),
        remarks = this["remarks"].asString(),
        // The sold record may lack a sale date; the customer record is searched instead.
        sold = this["sold"].asMap().toCustomerSoldInfo().let { sold ->
            sold.copy(saleDate = sold.saleDate.ifBlank { saleDateFromCustomerRecord() })
        },
        costMoney = this["costMoney"].asDouble(),
        saleMoney = this["saleMoney"].asDouble(),
        profitMoney = this["profitMoney"].asDouble(),
        delApprove = this["delApprove"].asInt(),
        failApprove = this["failApprove"].asInt(),
        raw = this,
    )
}

private fun Map<String, Any?>?.toCustomerItemPerson(): CustomerItemPerson {
    val record = this ?: emptyMap()
    return CustomerItemPerson(
        record["userId"].asLong(),
        record["phone"].asString(),
        record["name"].asString(),
        record["portrait"].asString(),
    )
}

private fun Map<String, Any?>.toCustomerItemCarBrand(): CustomerItemCarBrand {
    return CustomerItemCarBrand(
        this["brand"].asString(),
        this["series"].asString(),
        this["carSeriesId"].asString(),
    )
}

/**
 * A missing carImage gives the default for "first" rather than null.
 */
private fun Map<String, Any?>?.toCustomerBillInfo(): CustomerBillInfo {
    val record = this ?: emptyMap()
    return CustomerBillInfo(
        record["billId"].asLong(),
        record["carSystem"].asString(),
        record["firstLicenceDate"].asString(),
        record["getCarChannel"].asString(),
        record["billType"].asString(),
        CustomerItemCarImage((record["carImage"].asMap() ?: emptyMap())["first"].asString()),
        record["loans"].asBoolean(),
    )
}

/**
 * The sold record gets its sale date through the same fallback, applied to its own bindBill and
 * bill.
 */
private fun Map<String, Any?>?.toCustomerSoldInfo(): CustomerSoldInfo {
    val record = this ?: emptyMap()
    return CustomerSoldInfo(
        record["nickname"].asString(),
        record["sex"].asString("\u7537"),
        record["level"].asInt(),
        record["imgList"].asStringList(),
        record["bindBill"].asMap().toCustomerBillInfo(),
        record["bill"].asMap().toCustomerBillInfo(),
        record.saleDateFromCustomerRecord(),
    )
}

// Falls back to the bound bill, then to the bill, when the record has no sale date.
private fun Map<String, Any?>.saleDateFromCustomerRecord(): String {
    // Trimming makes whitespace-only dates count as missing. The order is record, then bindBill,
    // then bill, and the result is "" when none has a date.
    var saleDate = this["saleDate"].asString().trim()
    if (saleDate.isBlank()) {
        saleDate = (this["bindBill"].asMap() ?: emptyMap())["saleDate"].asString().trim()
    }
    if (saleDate.isBlank()) {
        saleDate = (this["bill"].asMap() ?: emptyMap())["saleDate"].asString().trim()
    }
    return saleDate
}

private fun Map<String, Any?>.toSuccessPersonInfo(): SuccessPersonInfo {
    return SuccessPersonInfo(
        this["userId"].asLong(),
        this["name"].asString(),
        this["portrait"].asString(),
    )
}

internal fun Any?.toSuccessPersonInfoFromEvent(): SuccessPersonInfo {
    val record = asMap() ?: emptyMap()
    // The person may be wrapped under "data". If "data" is a string that is not a JSON object, it
    // yields an empty map and the outer record is not used.
    return (record["data"].asMap() ?: record).toSuccessPersonInfo()
}

private fun Any?.toSuccessPersonList(): List<SuccessPersonInfo> {
    val record = asMap()
    // A map with a "list" key is unwrapped even when that value is null. Any other value,
    // including a map without "list", is handed to asRecordList unchanged.
    val source = if (record != null && record.containsKey("list")) record["list"] else this
    return source.asRecordList().map { it.toSuccessPersonInfo() }
}

private fun Any?.toSuccessBrandInfo(): SuccessBrandInfo {
    // Same "data" unwrapping as the event reader, with the same empty-map result for a non-object
    // string.
    var record = asMap() ?: emptyMap()
    record = record["data"].asMap() ?: record
    // series and carSeries fill each other. For example, {"carSeries":"X"} gives series "X" and
    // carSeries "X", and if both are blank both stay blank.
    val series = record["series"].asString().ifBlank { record["carSeries"].asString() }
    val carSeries = record["carSeries"].asString().ifBlank { series }
    val brand = record["brand"].asString()
    // pinpaiId and chexiId are alternate keys, read only when carBrandId or carSeriesId is blank.
    val carBrandId = record["carBrandId"].asString().ifBlank { record["pinpaiId"].asString() }
    val carSeriesId = record["carSeriesId"].asString().ifBlank { record["chexiId"].asString() }
    return SuccessBrandInfo(brand, series, carBrandId, carSeries, carSeriesId)
}

private fun Any?.toSuccessFilterResultData(): SuccessFilterResultData {
    var record = asMap() ?: emptyMap()
    record = record["data"].asMap() ?: record
    return SuccessFilterResultData(
        record["types"].asStringList(),
        record["levels"].asStringList(),
        record["customerSources"].asStringList(),
        record["links"].asRecordList().map { it.toSuccessLinkInfo() },
    )
}

private fun Map<String, Any?>.toSuccessLinkInfo(): SuccessLinkInfo {
    return SuccessLinkInfo(
        this["bookId"].asLong(),
        this["name"].asString(),
    )
}

private fun SuccessPersonInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "userId" to userId,
    "name" to name,
    "portrait" to portrait,
)

private fun SuccessBrandInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "brand" to brand,
    "series" to series,
    "carBrandId" to carBrandId,
    "carSeries" to carSeries,
    "carSeriesId" to carSeriesId,
)

// Brand and series joined by a space, or "全部" when both are blank.
private fun SuccessBrandInfo.label(): String =
    listOf(brand, series.ifBlank { carSeries })
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .ifBlank { "\u5168\u90e8" }

private fun SuccessLinkInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "bookId" to bookId,
    "name" to name,
)

private fun CustomerListItem.toRouteMap(): Map<String, Any?> {
    // An empty raw map means no source record is kept, so only the listed fields are sent.
    // Otherwise the whole source record is returned as is, so route receivers see every original
    // key.
    if (raw.isEmpty()) {
        return mapOf(
            "id" to id,
            "followPersonId" to followPersonId,
            "noAuth" to noAuth,
            "nickname" to nickname,
            "sex" to sex,
            "level" to level,
            "type" to type,
            "readStatus" to readStatus,
        )
    }
    return raw
}

/**
 * Strings are parsed as JSON, and a blank or unparseable string becomes an empty map, not null. So
 * a caller's `?: record` fallback does not fire for such a string. Lists, numbers and other types
 * give null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    // JSONObject.NULL counts as absent. Map keys are stringified, so a null key becomes "null",
    // and keys that stringify alike keep the last value.
    null, JSONObject.NULL -> null
    is Map<*, *> -> entries.associate { entry -> entry.key.toString() to normalizeJsonValue(entry.value) }
    is JSONObject -> toMapValue()
    is String -> asMapFromJson()
    else -> null
}

private fun String?.asMapFromJson(): Map<String, Any?> {
    val json = this?.trim() ?: ""
    if (json.isBlank()) return emptyMap()
    // JSONObject throws on text that is not an object, such as "[1]". That failure is turned into
    // an empty map here.
    return runCatching {
        JSONObject(json).toMapValue()
    }
        .getOrDefault(emptyMap())
}
