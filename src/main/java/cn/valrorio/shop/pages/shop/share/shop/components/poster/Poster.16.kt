package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.PosterInfo
import cn.valrorio.common.models.PosterStyle
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopPosterItem
import cn.valrorio.common.services.userService
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// Scales the poster to a 750rpx wide preview and overlays the bordered QR code on it.
private fun ShopPosterItem.toPreviewPosterCompose(qr: String): Map<String, Any> {
    val item = normalize()
    val info = item.info ?: PosterInfo(1080, 1980)
    val style = item.style ?: PosterStyle("left", 0, 0, 0, qrSize = 120, qrBorder = "#FFFFFF")
    // A non-positive width falls back to 750, which gives a scale of 1 and avoids dividing by
    // zero.
    val width = info.width.takeIf { it > 0 } ?: 750
    val scale = 750f / width
    // Example: a height of 1980 at a scale of 750/1080 gives 1375rpx. The result is never below 1.
    val drawHeight = (info.height * scale).toInt().coerceAtLeast(1)
    var previewQrSize = (style.qrSize * scale).toInt().coerceAtLeast(1)
    val top = (style.top * scale).toInt()
    val left = (style.left * scale).toInt()
    val right = (style.right * scale).toInt()
    // Right-aligned codes are measured from the 750rpx right edge. Example: width 1080 gives a
    // scale of about 0.694, qrSize 120 becomes 83, and right 0 puts qrLeft at 667.
    val qrLeft = if (style.position == "right") 750 - right - previewQrSize else left

    return listOf(
        mapOf(
            "type" to "image",
            "src" to item.posterImageUrl(),
            "css" to mapOf(
                "width" to "750rpx",
                "height" to "${drawHeight}rpx",
                "background" to "white",
                "position" to "fixed",
                "top" to "0",
                "left" to "0",
                "zIndex" to 0,
                "objectFit" to "fill"
            )
        ),
        mapOf(
            "type" to "view",
            "css" to mapOf(
                "width" to "750rpx",
                "position" to "fixed",
                "top" to "${top - 6}rpx",
                "left" to "${qrLeft - 6}rpx",
                "zIndex" to 1
            ),
            "views" to listOf(
                mapOf(
                    "type" to "view",
                    "css" to mapOf(
                        "width" to "${previewQrSize + 12}rpx",
                        "height" to "${previewQrSize + 12}rpx",
                        "background" to (style.qrBorder.takeIf { it.isNotBlank() } ?: "#FFFFFF")
                    ),
                    "views" to listOf(
                        mapOf(
                            "type" to "image",
                            "src" to qr.trim(),
                            "css" to mapOf(
                                "width" to "${previewQrSize}rpx",
                                "height" to "${previewQrSize}rpx",
                                "marginTop" to "6rpx",
                                "marginLeft" to "6rpx"
                            )
                        )
                    )
                )
            )
        )
    ).let { views ->
        mapOf(
            "name" to item.displayTypeName(),
            "size" to mapOf("width" to 750, "height" to drawHeight),
            "img" to item.posterImageUrl(),
            "poster" to mapOf(
                "css" to mapOf("width" to "750rpx", "height" to "${drawHeight}rpx"),
                "views" to views
            )
        )
    }
}

private fun ShopPosterItem.toShareShopPosterItem(categoryName: String): ShareShopPosterItem {
    val item = normalize(categoryName)
    val info = item.info ?: PosterInfo(1080, 1980)
    val style = item.style ?: PosterStyle(position = "left", qrSize = 120, qrBorder = "#FFFFFF")
    return ShareShopPosterItem(
        icon = item.icon,
        url = item.url,
        posterType = item.posterType,
        info = PosterItemPosterInfo(
            width = info.width.coerceAtLeast(1),
            height = info.height.coerceAtLeast(1)
        ),
        style = PosterItemPosterStyle(
            position = style.position.ifBlank { "left" },
            top = style.top.toFloat(),
            left = style.left.toFloat(),
            right = style.right.toFloat(),
            qrSize = style.qrSize.toFloat()
        )
    )
}

private fun ShopPosterItem.posterImageUrl(): String {
    // The icon is preferred, and the url is used only when the icon is blank.
    return icon.ifBlank { url }
}

internal fun ShopPosterItem.displayTypeName(categoryName: String = ""): String {
    return posterType.ifBlank { name }.ifBlank { categoryName }.ifBlank { "自定义" }
}

private fun ShopPosterItem.sameIdentity(other: ShopPosterItem): Boolean {
    return when {
        // Ids are compared only when both are positive. Otherwise the URL decides, and a blank URL
        // never matches.
        id > 0 && other.id > 0 -> id == other.id
        posterImageUrl().isNotBlank() -> posterImageUrl() == other.posterImageUrl()
        else -> false
    }
}

internal fun ShopPosterItem.sameIdentityLoose(other: ShopPosterItem): Boolean {
    return when {
        id > 0 && other.id > 0 -> id == other.id
        else -> posterImageUrl().normalizePosterUrl().let { value ->
            val otherValue = other.posterImageUrl().normalizePosterUrl()
            // Blank URLs never match, even when both sides are blank.
            value.isNotBlank() && value == otherValue
        }
    }
}

private fun String.normalizePosterUrl(): String {
    val value = trim()
    if (value.isBlank()) return ""
    // Custom-event URLs keep their query so the cache-busting token stays part of the identity;
    // two uploads at the same address then count as different posters.
    if (value.contains("android_custom_event=")) return value
    return value.substringBefore("?")
}

private fun String.isFavoriteCategory(): Boolean {
    // Whitespace is removed first so that spaced labels still match.
    val normalized = replace("\\s".toRegex(), "")
    return normalized.contains("已收藏")
}

private fun String.isTodayOrDefaultCategory(): Boolean {
    val normalized = replace("\\s".toRegex(), "")
    return normalized.contains("今日推荐") || normalized.contains("默认海报")
}

internal fun Int.coerceInList(categories: List<ShareShopPosterViewCategory>): Int {
    // coerceIn(0, -1) would throw on an empty list, so 0 is returned instead.
    if (categories.isEmpty()) return 0
    return coerceIn(0, categories.lastIndex)
}

internal fun Int.coerceInCategory(category: ShareShopPosterViewCategory?): Int {
    val count = category?.list?.size ?: 0
    // The same guard applies here: an empty or null category gives 0 rather than an invalid range.
    if (count <= 0) return 0
    return coerceIn(0, count - 1)
}

private fun Shop?.isMarketShop(): Boolean {
    return this?.market == true || this?.marketShop == true
}

private fun runtimeUserId(): Long {
    // The logged-in user's id is used when it is positive; otherwise the runtime id is used.
    return userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
}

private fun Any?.toCustomIntroduceData(): PosterCustomIntroduceData {
    val row = asMap() ?: emptyMap()
    return PosterCustomIntroduceData(
        frontText = row["frontText"].asString(),
        endText = row["endText"].asString()
    )
}

private fun Any?.asShopPosterItem(): ShopPosterItem? {
    if (this is ShopPosterItem) return normalize()
    val row = asMap() ?: return null
    // Either field alone fills both: icon falls back to url, and url falls back to icon.
    val icon = row["icon"].asString(row["url"].asString())
    val url = row["url"].asString(icon)
    return ShopPosterItem(
        id = row["id"].asInt(),
        icon = icon,
        url = url,
        posterType = row["posterType"].asString(row["name"].asString("自定义")),
        name = row["name"].asString(),
        style = row["style"].asMap()?.toPosterStyle(),
        info = row["info"].asMap()?.toPosterInfo(),
        isOld = row["isOld"].asBoolean(),
        mirror = row["mirror"].asBoolean(),
        isFavorite = row["isFavorite"].asBoolean(),
        isHidden = row["isHidden"].asBoolean(),
        showMenu = row["showMenu"].asBoolean()
    ).normalize()
}

// Builds a poster item from a custom poster event payload; the URLs get a cache-busting
// parameter so a re-uploaded poster is not served from an old cache entry.
private fun Any?.asCustomPosterEventItem(): ShopPosterItem? {
    if (this is ShopPosterItem) return normalize("默认海报")
    val row = asMap() ?: return null
    // Records for URLs and ids are searched with the top-level row first. Style records are
    // searched in the opposite order, so nested upload or generate data wins for style, info and
    // type.
    val records = mutableListOf<Map<String, Any?>>()
    records.appendPosterRecordCandidate(row)
    records.appendPosterRecordCandidate(row["poster"])
    records.appendPosterRecordCandidate(row["uploadPoster"])
    records.appendPosterRecordCandidate(row["generatePoster"])
    val styleRecords = mutableListOf<Map<String, Any?>>()
    styleRecords.appendPosterRecordCandidate(row["uploadPoster"])
    styleRecords.appendPosterRecordCandidate(row["generatePoster"])
    styleRecords.appendPosterRecordCandidate(row["poster"])
    styleRecords.appendPosterRecordCandidate(row)
    val uploadedUrl = row["uploadedUrl"].asString()
    val iconUrl = records.pickPosterString("icon", "img", "firstImg", "bg", "url", "posterUrl")
        .ifBlank { uploadedUrl }
    val plainUrl = records.pickPosterString("url", "icon", "img", "firstImg", "bg", "posterUrl")
        .ifBlank { iconUrl }
    if (iconUrl.isBlank() && plainUrl.isBlank()) return null
    val time = row["time"].asLong(System.currentTimeMillis()).takeIf { it > 0L } ?: System.currentTimeMillis()
    // Without a positive id, one is derived from the event time. The modulo keeps it within Int
    // range, and the result is at least 1.
    val id = records.pickPosterLong("id", "posterId").takeIf { it > 0L } ?: (time % Int.MAX_VALUE).coerceAtLeast(1L)
    val eventIdentity = time.takeIf { it > 0L } ?: id
    // Type and name each fall back to the other before falling back to "自定义".
    val posterType = styleRecords.pickPosterString("posterType", "type", "name").ifBlank { "自定义" }
    val name = styleRecords.pickPosterString("name", "posterType", "type").ifBlank { posterType }
    return ShopPosterItem(
        id = id.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        icon = iconUrl.appendPosterCacheBuster("android_custom_event", eventIdentity),
        url = plainUrl.appendPosterCacheBuster("android_custom_event", eventIdentity),
        posterType = posterType,
        name = name,
        style = styleRecords.firstNotNullOfOrNull { it["style"].asMap()?.toPosterStyle() },
        info = styleRecords.firstNotNullOfOrNull { it["info"].asMap()?.toPosterInfo() },
        isOld = row["isOld"].asBoolean(),
        mirror = row["mirror"].asBoolean(),
        isFavorite = row["isFavorite"].asBoolean(),
        isHidden = row["isHidden"].asBoolean(),
        showMenu = row["showMenu"].asBoolean()
    ).normalize("默认海报")
}

private fun MutableList<Map<String, Any?>>.appendPosterRecordCandidate(source: Any?) {
    // Each source adds itself, then its "poster", then its "data" and that data's "poster", in
    // this order.
    source.asMap()?.let { row ->
        add(row)
        row["poster"].asMap()?.let(::add)
        val data = row["data"].asMap()
        if (data != null) {
            add(data)
            data["poster"].asMap()?.let(::add)
        }
    }
}

private fun List<Map<String, Any?>>.pickPosterString(vararg fields: String): String {
    forEach { row ->
        fields.forEach { field ->
            row[field].asString().trim().takeIf(String::isNotBlank)?.let { return it }
        }
    }
    return ""
}

private fun List<Map<String, Any?>>.pickPosterLong(vararg fields: String): Long {
    forEach { row ->
        fields.forEach { field ->
            row[field].asLong().takeIf { it > 0L }?.let { return it }
        }
    }
    return 0L
}

private fun String.appendPosterCacheBuster(cacheKey: String, cacheValue: Long): String {
    val value = trim()
    if (value.isBlank()) return ""
    // Only http and https URLs get the parameter; other values come back trimmed.
    if (!value.startsWith("http://") && !value.startsWith("https://")) return value
    // The parameter is never added twice, so running this again on its own output returns the same
    // value.
    if (value.contains("$cacheKey=")) return value
    return value + (if (value.contains("?")) "&" else "?") + cacheKey + "=" + cacheValue
}

private fun Map<String, Any?>.toPosterStyle(): PosterStyle {
    return PosterStyle(
        position = this["position"].asString("left"),
        top = this["top"].asInt(),
        left = this["left"].asInt(),
        right = this["right"].asInt(),
        layout = this["layout"].asString(),
        textColor = this["textColor"].asString(),
        lineColor = this["lineColor"].asString(),
        qrSize = this["qrSize"].asInt(120),
        qrBorder = this["qrBorder"].asString("#FFFFFF")
    )
}

private fun Map<String, Any?>.toPosterInfo(): PosterInfo {
    return PosterInfo(
        width = this["width"].asInt(1080),
        height = this["height"].asInt(1980),
        imgW = this["imgW"].asInt(),
        imgH = this["imgH"].asInt(),
        bottom = this["bottom"].asInt()
    )
}
