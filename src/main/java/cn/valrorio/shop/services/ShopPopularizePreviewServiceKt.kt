/*
 * Turns loosely typed response maps from the popularize preview endpoints into preview records,
 * customer records, summaries and page info. It also shares the ShopPopularizePreviewService
 * instance with Kotlin and Java callers. The record mappers read fixed keys and pass the nested
 * car value to private car mappers, which accept either a plain string, taken as the car system,
 * or a map. The unwrap helpers peel nested data layers so that callers reach the level holding the
 * list.
 */
@file:JvmName("ShopPopularizePreviewServiceKt")

package cn.valrorio.shop.services

import org.json.JSONArray
import org.json.JSONObject

val shopPopularizePreviewService: ShopPopularizePreviewService = ShopPopularizePreviewService.getInstance()
/**
 * The property already produces a Java getter named getShopPopularizePreviewService, so this
 * function needs another JVM name to avoid a signature clash.
 */
@JvmName("getShopPopularizePreviewServiceCall") fun getShopPopularizePreviewService() = shopPopularizePreviewService

internal fun Map<String, Any?>.toPreviewRecord(): PreviewRecord {
    return PreviewRecord(
        id = this["id"].asLong(),
        tid = this["tid"].asLong(),
        nickname = this["nickname"].asString(),
        portraitUrl = this["portraitUrl"].asString(),
        platform = this["platform"].asString(),
        date = this["date"].asString(),
        content = this["content"].asString(),
        car = this["car"].toPreviewCar()
    )
}

internal fun Map<String, Any?>.toCustomerPreviewRecord(): CustomerPreviewRecord {
    return CustomerPreviewRecord(
        id = this["id"].asLong(),
        date = this["date"].asString(),
        content = this["content"].asString(),
        car = this["car"].toCustomerPreviewCar()
    )
}

private fun Any?.toPreviewCar(): PreviewRecordCar? {
    // A blank string gives null rather than a car with an empty system, and any value that asMap
    // cannot turn into a map also gives null.
    if (this is String) {
        return this.takeIf { it.isNotBlank() }?.let { PreviewRecordCar(carSystem = it) }
    }
    val map = asMap() ?: return null
    return PreviewRecordCar(
        firstImg = map["firstImg"].asString(),
        carSystem = map["carSystem"].asString()
    )
}

private fun Any?.toCustomerPreviewCar(): CustomerPreviewRecordCar? {
    if (this is String) {
        return this.takeIf { it.isNotBlank() }?.let { CustomerPreviewRecordCar(carSystem = it) }
    }
    val map = asMap() ?: return null
    return CustomerPreviewRecordCar(
        firstImg = map["firstImg"].asString(),
        carSystem = map["carSystem"].asString()
    )
}

internal fun Map<String, Any?>?.toPreviewSummary(): PreviewSummary {
    // A missing summary map gives a default PreviewSummary instead of null, so callers never need
    // a null check.
    if (this == null) {
        return PreviewSummary()
    }
    return PreviewSummary(
        today = this["today"].asInt(),
        recently = this["recently"].asInt(),
        all = this["all"].asInt()
    )
}

internal fun Map<String, Any?>?.toPreviewPageInfo(
    currentPage: Int,
    pageSize: Int,
    listSize: Int
): PreviewPageInfo {
    // Without a page map from the server, isLastPage is guessed from a short page: 7 rows with
    // pageSize 10 gives true, and 10 rows gives false.
    if (this == null) {
        return PreviewPageInfo(
            currentPage = currentPage,
            pageSize = pageSize,
            isLastPage = listSize < pageSize
        )
    }
    // The default for isLastPage is compared against this resolved size rather than the requested
    // one.
    val resolvedPageSize = this["pageSize"].asInt(pageSize)
    return PreviewPageInfo(
        currentPage = this["currentPage"].asInt(currentPage),
        pageSize = resolvedPageSize,
        isLastPage = this["isLastPage"].asBoolean(listSize < resolvedPageSize)
    )
}

internal fun Map<String, Any?>?.toCustomerPageInfo(
    currentPage: Int,
    pageSize: Int,
    listSize: Int
): CustomerPreviewPageInfo {
    // Uses the same short-page rule as toPreviewPageInfo, only for the customer page type.
    if (this == null) {
        return CustomerPreviewPageInfo(
            currentPage = currentPage,
            pageSize = pageSize,
            isLastPage = listSize < pageSize
        )
    }
    val resolvedPageSize = this["pageSize"].asInt(pageSize)
    return CustomerPreviewPageInfo(
        currentPage = this["currentPage"].asInt(currentPage),
        pageSize = resolvedPageSize,
        isLastPage = this["isLastPage"].asBoolean(listSize < resolvedPageSize)
    )
}

internal fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    return this[key].asMap()
}

// Descends through nested "data" objects, at most four levels deep.
internal fun Map<String, Any?>?.unwrapData(): Map<String, Any?>? {
    var current = this
    var i = 0
    // The loop stops at the first level whose data asMap gives null, so {data:{data:{list:[]}}}
    // returns the innermost map, the one holding list.
    while (i < 4 && current != null) {
        val data = current.mapValue("data") ?: break
        current = data
        i++
    }
    return current
}

// Like unwrapData, but only descends into a nested "data" that still looks like a page payload.
internal fun Map<String, Any?>?.unwrapPreviewData(): Map<String, Any?>? {
    var current = this
    var i = 0
    while (i < 4) {
        val data = current?.get("data").asMap() ?: break
        // A data value with none of these keys is treated as a record, not a wrapper, so the
        // current level is kept: {data:{id:1}} returns the outer map. A null receiver breaks at
        // once and returns null.
        if (!data.containsKey("list") && !data.containsKey("pageInfo") && !data.containsKey("data")) {
            break
        }
        current = data
        i++
    }
    return current
}
