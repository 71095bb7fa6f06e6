package cn.valrorio.discover.pages.discover.market.details

import cn.valrorio.common.constants.LicenseLocationData
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.asStringList
import java.util.Calendar

// Helpers that turn loosely typed maps into market detail, publisher, brand, comment and sender
// models, the text formatting for the detail screen, and a success-code check.

private fun toMarketDetail(m: Map<String, Any?>): MarketDetailUi {
    val publisher = toPublisher(asMap(m["publisher"]))
    return MarketDetailUi(
        id = asLong(m["id"]),
        brand = asRecordList(m["brand"]).map { toMarketBrand(it) },
        licensePlate = asString(m["licensePlate"]).trim().ifBlank { asString(m["license_plate"]).trim() },
        carAge = asString(m["carAge"]).trim().ifBlank { asString(m["car_age"]).trim() },
        startDate = asString(m["startDate"]).trim().ifBlank { asString(m["start_date"]).trim() },
        endDate = asString(m["endDate"]).trim().ifBlank { asString(m["end_date"]).trim() },
        outsideColor = asStringList(m["outsideColor"]).ifEmpty { asStringList(m["outside_color"]) },
        buyType = asString(m["buyType"]).trim().ifBlank { asString(m["buy_type"]).trim() },
        publishDate = asString(m["publishDate"]).trim().ifBlank { asString(m["publish_date"]).trim() },
        remarks = asString(m["remarks"]).trim().ifBlank { asString(m["remark"]).trim() },
        remainDays = (asInt(m["remainDays"])).takeIf { it > 0 } ?: asInt(m["remain_days"]),
        publisher = publisher,
    )
}

private fun toPublisher(m: Map<String, Any?>?): MarketPublisherUi {
    // A missing publisher map yields a publisher with empty fields instead of failing.
    val safe = m ?: emptyMap()
    return MarketPublisherUi(
        userId = asLong(safe["userId"], asLong(safe["user_id"])),
        nickname = firstNonBlank(
            safe["nickname"],
            safe["name"],
        ),
        portraitUrl = firstNonBlank(
            safe["portraitUrl"],
            safe["portrait_url"],
            safe["portrait"],
        ),
        phone = firstNonBlank(
            safe["phone"],
            safe["mobile"],
        ),
        identityStatus = firstNonBlank(
            safe["identityStatus"],
            safe["identity_status"],
        ),
    )
}

private fun toMarketBrand(m: Map<String, Any?>): MarketBrandUi {
    val brand = firstNonBlank(
        m["brand"],
        m["brandName"],
        m["pinpai"],
    )
    val series = firstNonBlank(
        m["series"],
        m["seriesName"],
        m["chexi"],
        m["cheXi"],
    )
    val brandId = firstNonBlank(
        m["carBrandId"],
        m["pinpaiId"],
        m["brandId"],
    )
    val seriesId = firstNonBlank(
        m["carSeriesId"],
        m["chexiId"],
        m["seriesId"],
    )
    return MarketBrandUi(
        brand = brand,
        series = series,
        carBrandId = brandId,
        carSeriesId = seriesId,
    )
}

private fun parseCommentList(raw: Any?): List<MarketCommentUi> {
    val rawList = asListValue(raw)
    // Items that are not maps are dropped rather than failing the whole list.
    if (rawList.isNotEmpty()) return rawList.mapNotNull { item -> asMap(item)?.let { toMarketComment(it) } }

    // Otherwise the comments may be wrapped in an object under "data" or "list"
    val map = asMap(raw) ?: return emptyList()
    // A non-empty "data" list wins; "list" is only read when "data" yields no comments, so both
    // are never merged.
    val dataList = parseCommentList(map["data"])
    if (dataList.isNotEmpty()) return dataList
    return parseCommentList(map["list"])
}

private fun toMarketComment(m: Map<String, Any?>): MarketCommentUi = MarketCommentUi(
    id = asLong(m["id"]),
    content = asString(m["content"]).trim(),
    sender = toSender(asMap(m["sender"]) ?: asMap(m["from"])),
    replyTo = toSender(asMap(m["replyTo"]) ?: asMap(m["reply_to"])),
)

private fun toSender(m: Map<String, Any?>?): MarketSenderUi {
    // Same as the publisher: a missing sender map gives an empty sender.
    val safe = m ?: emptyMap()
    return MarketSenderUi(
        userId = asLong(safe["userId"], asLong(safe["user_id"])),
        name = firstNonBlank(
            safe["name"],
            safe["nickname"],
        ),
        phone = firstNonBlank(
            safe["phone"],
            safe["mobile"],
        ),
    )
}

/**
 * Returns the first value that is non-blank after trimming, in argument order, or "" when none is;
 * earlier keys take priority.
 */
private fun firstNonBlank(vararg values: Any?): String {
    for (v in values) {
        val s = asString(v).trim()
        if (s.isNotBlank()) return s
    }
    return ""
}

private fun brandText(detail: MarketDetailUi): String {
    if (detail.brand.isEmpty()) return "不限"
    // Brand and series are joined without a space, and entries are separated by a space.
    return detail.brand.joinToString(separator = " ") { b -> b.brand + b.series }
}

private fun plateText(detail: MarketDetailUi): String {
    val city = plateCityText(detail)
    // An unknown city gives no plate letter; trim then drops the trailing space, e.g. "X " becomes
    // "X".
    val letter = LicenseLocationData.items.firstOrNull { it.city == city }?.licencePlate.orEmpty()
    return "$city $letter".trim()
}

// The city name is the part after the first "-" when the plate value has one
private fun plateCityText(detail: MarketDetailUi): String {
    val raw = detail.licensePlate.trim()
    if (raw.isBlank()) return ""
    return if (raw.contains("-")) {
        raw.substringAfter("-")
    } else {
        raw
    }
}

private fun carAgeText(detail: MarketDetailUi): String {
    // The range is shown only when carAge is set; start and end dates are not checked, so
    // "2020-01-01" and an empty end give "2020/01/01 - ".
    if (detail.carAge.trim().isBlank()) return "不限"
    return detail.startDate.replace("-", "/") + " - " + detail.endDate.replace("-", "/")
}

private fun outsideColorText(detail: MarketDetailUi): String {
    if (detail.outsideColor.isEmpty()) return "不限"
    return detail.outsideColor.joinToString(separator = " ")
}

/**
 * Blank remarks show "无".
 */
private fun remarksText(detail: MarketDetailUi): String = detail.remarks.ifBlank { "无" }

private fun replyTarget(comment: MarketCommentUi, detail: MarketDetailUi): MarketSenderUi {
    // A reply with no positive target id falls back to the post's publisher, so replying to a
    // top-level comment addresses the owner.
    return if (comment.replyTo.userId > 0) comment.replyTo else MarketSenderUi(
        userId = detail.publisher.userId,
        name = detail.publisher.nickname,
        phone = detail.publisher.phone,
    )
}

private fun nowDateTimeText(): String {
    val cal = Calendar.getInstance()
    val y = cal.get(Calendar.YEAR)
    // Calendar months are zero-based, so January comes back as 0 and is shown as 01.
    val m = cal.get(Calendar.MONTH) + 1
    val d = cal.get(Calendar.DAY_OF_MONTH)
    val hh = cal.get(Calendar.HOUR_OF_DAY)
    val mm = cal.get(Calendar.MINUTE)
    val ss = cal.get(Calendar.SECOND)
    // Uses the default time zone and locale; e.g. 2024-03-05 09:07:01.
    return "%04d-%02d-%02d %02d:%02d:%02d".format(y, m, d, hh, mm, ss)
}

private fun isSuccessCode(code: Int): Boolean {
    // Both 200 and 0 count as success.
    return code == 200 || code == 0
}
