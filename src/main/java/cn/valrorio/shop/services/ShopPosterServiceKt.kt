/*
 * Turns loosely typed maps, such as parsed JSON, into poster item, category, style and info
 * models. It also fills gaps in a poster item from a fallback item. A category converts each entry
 * of its "list" with toShopPosterItem, and an item converts its nested "style" and "info" maps
 * with the private converters. asMapList accepts a Kotlin List, an org.json JSONArray or JSON
 * text. The boolean helpers either fall back to a default or return null when the input is not
 * recognised.
 */
package cn.valrorio.shop.services

import cn.valrorio.common.models.PosterInfo
import cn.valrorio.common.models.PosterStyle
import cn.valrorio.common.models.ShopPosterCategory
import cn.valrorio.common.models.ShopPosterItem
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 门店海报模板服务
 */
internal val shopPosterService: ShopPosterService = ShopPosterService.getInstance()

/**
 * Gives Java callers the shared service instance under the JVM name getShopPosterServiceCall.
 */
@JvmName("getShopPosterServiceCall") fun getShopPosterService(): ShopPosterService = shopPosterService

internal fun Map<String, Any?>.toShopPosterItem(): ShopPosterItem {
    // icon and url fall back to each other, so if only one key has a value, both fields get it;
    // for example {"url":"a.png"} gives icon "a.png" and url "a.png".
    val icon = this["icon"].asString().ifBlank { this["url"].asString() }
    val url = this["url"].asString().ifBlank { icon }
    return ShopPosterItem(
        id = this["id"].asInt(),
        icon = icon,
        url = url,
        posterType = this["posterType"].asString(),
        name = this["name"].asString(),
        style = this["style"].asMap()?.toPosterStyle(),
        info = this["info"].asMap()?.toPosterInfo(),
        isOld = this["isOld"].asBoolean(),
        mirror = this["mirror"].asBoolean(),
        isFavorite = this["isFavorite"].asBoolean(),
        isHidden = this["isHidden"].asBoolean(),
    )
}

/**
 * The caller's index is passed only to the conversion of "id"; no other field receives it.
 */
internal fun Map<String, Any?>.toShopPosterCategory(index: Int): ShopPosterCategory {
    return ShopPosterCategory(
        id = this["id"].asInt(index),
        name = this["name"].asString(),
        list = this["list"].asMapList().map { it.toShopPosterItem() },
        top = this["top"].asInt(),
        bottom = this["bottom"].asInt(),
        isHidden = this["isHidden"].asBoolean(),
    )
}

private fun Map<String, Any?>.toPosterStyle(): PosterStyle {
    return PosterStyle(
        position = this["position"].asString(),
        top = this["top"].asInt(),
        left = this["left"].asInt(),
        right = this["right"].asInt(),
        layout = this["layout"].asString(),
        textColor = this["textColor"].asString(),
        lineColor = this["lineColor"].asString(),
        qrSize = this["qrSize"].asInt(),
        qrBorder = this["qrBorder"].asString(),
    )
}

private fun Map<String, Any?>.toPosterInfo(): PosterInfo {
    return PosterInfo(
        width = this["width"].asInt(),
        height = this["height"].asInt(),
        imgW = this["imgW"].asInt(),
        imgH = this["imgH"].asInt(),
        bottom = this["bottom"].asInt(),
    )
}

internal fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> {
    return this[key].asMapList()
}

/**
 * Entries that asMap rejects are dropped. Text that fails to parse as a JSONArray is caught by
 * runCatching and gives an empty list instead of throwing.
 */
internal fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { opt(it).asMap() }
        is String -> runCatching { JSONArray(this).asMapList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Numbers are truncated by toLong, so 3.9 becomes 3. A string must parse as a whole, so "12a"
 * gives defaultValue.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Each field keeps the receiver's value unless it is blank, null or a non-positive id. icon and
 * url borrow from each other before they use the fallback. isOld and mirror are ORed, so true on
 * either side wins. isFavorite and isHidden always come from the receiver.
 */
internal fun ShopPosterItem.withFallback(fallback: ShopPosterItem): ShopPosterItem {
    val mergedIcon = icon.ifBlank { url.ifBlank { fallback.icon } }
    val mergedUrl = url.ifBlank { icon.ifBlank { fallback.url } }
    return copy(
        id = if (id > 0) id else fallback.id,
        icon = mergedIcon,
        url = mergedUrl,
        posterType = posterType.ifBlank { fallback.posterType },
        name = name.ifBlank { fallback.name },
        style = style ?: fallback.style,
        info = info ?: fallback.info,
        isOld = isOld || fallback.isOld,
        mirror = mirror || fallback.mirror,
    )
}

/**
 * Only the exact strings "true", "1", "是" and "开启" count as true, so "TRUE" and " 1" are false.
 * Numbers go through toInt, so 0.5 becomes 0 and counts as false.
 */
internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> this == "true" || this == "1" || this == "是" || this == "开启"
    else -> defaultValue
}

/**
 * Input is trimmed and lowercased with Locale.ROOT. Null for unknown text or other types lets
 * callers tell a missing value apart from false.
 */
internal fun Any?.asNullableBoolean(): Boolean? = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase(Locale.ROOT)) {
        "1", "yes", "是", "开启", "true" -> true
        "0", "no", "否", "关闭", "false" -> false
        else -> null
    }
    else -> null
}
