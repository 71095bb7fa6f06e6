/*
 * Turns loosely typed payloads (maps, org.json objects or JSON text) into ShopArticle and
 * ShopArticlePromotionContext values. The decoders read every field through the Any? coercion
 * helpers below. For wrong or missing types, asString and asInt return a default, asList returns
 * an empty list, and asMap returns null. toJsonValues wraps nested maps and lists so that a bill
 * received as a structure can be written back out as JSON text.
 */
package cn.valrorio.shop.services

import org.json.JSONArray
import org.json.JSONObject

const val SHOP_ARTICLE_CHANGED_EVENT = "shop.article.changed"

val shopArticleService: ShopArticleService = ShopArticleService.getInstance()

/**
 * An existing ShopArticle is returned unchanged. Anything that asMap cannot read as a map yields
 * null.
 */
fun decodeShopArticle(value: Any?): ShopArticle? {
    if (value is ShopArticle) {
        return value
    }

    val map = value.asMap() ?: return null
    // Each allList entry becomes at most one block. A map with a non-blank url becomes an image
    // block, with width and height falling back to 0. A non-blank string becomes a text block.
    val allList = map["allList"].asList()
        .mapNotNull { item ->
            val imageMap = item.asMap()
            val imageUrl = imageMap?.get("url").asString()
            when {
                imageUrl.isNotBlank() -> ShopArticleBlock(
                    "image",
                    imageUrl,
                    imageMap?.get("width").asInt(),
                    imageMap?.get("height").asInt(),
                )
                item is String -> item.takeIf { it.isNotBlank() }?.let { ShopArticleBlock("text", it) }
                // Numbers and booleans become blocks of the default type. A map without a url
                // reads as an empty string here, so it is dropped.
                item != null -> item.asString().takeIf { it.isNotBlank() }?.let { ShopArticleBlock(value = it) }
                else -> null
            }
        }
    // Entries may be {url} maps or plain strings. If none are usable, the list falls back to the
    // values of the allList blocks whose isImage is true.
    val imageUrls = map["imageurls"].asList()
        .mapNotNull { item ->
            item.asMap()?.get("url").asString().takeIf { it.isNotBlank() }
                ?: item.asString().takeIf { it.isNotBlank() }
        }
        .ifEmpty { allList.filter { it.isImage }.map { it.value } }

    return ShopArticle(
        id = map["id"].asString(),
        title = map["title"].asString(),
        pubDate = map["pubDate"].asString(),
        channelName = map["channelName"].asString(),
        channelId = map["channelId"].asString("0"),
        source = map["source"].asString(),
        link = map["link"].asString(),
        desc = map["desc"].asString(),
        havePic = map["havePic"].asBoolean(imageUrls.isNotEmpty()),
        imageUrls = imageUrls,
        blocks = allList.ifEmpty {
            // Used only when allList produced no blocks. A non-blank desc becomes a single default
            // block; otherwise the list is empty.
            map["desc"].asString()
                .takeIf { it.isNotBlank() }
                ?.let { listOf(ShopArticleBlock(value = it)) }
                .orEmpty()
        },
    )
}

/**
 * If params["data"] is a map or JSON object text, fields are read from it; otherwise they are read
 * from params itself.
 */
fun decodeShopArticlePromotion(params: Map<String, Any?>): ShopArticlePromotionContext {
    val root = params["data"].asMap() ?: params
    val rawBill = root["bill"]
    // A bill that is missing or unparsable reads as an empty map, so every bill field takes its
    // fallback.
    val bill = rawBill.asMap() ?: emptyMap()
    return ShopArticlePromotionContext(
        type = root["type"].asString("车源").ifBlank { "车源" },
        name = root["name"].asString("微店").ifBlank { "微店" },
        storeId = root["storeId"].asLong(bill["storeId"].asLong()),
        sbId = bill["sbId"].asLong(bill["billId"].asLong()),
        billId = bill["billId"].asLong(),
        carSystem = bill["carSystem"].asString(),
        carImage = bill["carImg"].asMap()?.get("first").asString(
            bill["carImage"].asMap()?.get("first").asString(),
        ),
        shopPrice = bill["shopPrice"].asString(),
        saleStatus = root["saleStatus"].asString(bill["saleStatus"].asString("库存")),
        // The raw bill as sent, or re-serialized to JSON when it arrived as a structure
        billJson = when (rawBill) {
            is String -> rawBill
            null -> ""
            else -> JSONObject(bill.toJsonValues()).toString()
        },
    )
}

/**
 * A numeric code wins. Otherwise status is used, so {"code":"x","status":"200"} gives 200 and a
 * map with neither gives 0.
 */
internal fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * Keys are stringified, and JSONObject.NULL values become Kotlin null.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { (key, item) -> key.toString() to item }
        is JSONObject -> this.keys().asSequence().associateWith { key ->
            this.opt(key).takeIf { it != JSONObject.NULL }
        }
        // Strings are parsed as JSON objects; unparsable text yields null
        is String -> {
            val text = this
            runCatching {
                val json = JSONObject(text)
                json.keys().asSequence().associateWith { key ->
                    json.opt(key).takeIf { it != JSONObject.NULL }
                }
            }.getOrNull()
        }
        else -> null
    }
}

/**
 * Only lists and JSONArray are read. JSON text is not parsed here, so it yields an empty list.
 */
internal fun Any?.asList(): List<Any?> {
    return when (this) {
        is List<*> -> this
        is JSONArray -> (0 until this.length()).map { index ->
            this.opt(index).takeIf { it != JSONObject.NULL }
        }
        else -> emptyList()
    }
}

/**
 * Maps, lists and other objects give the default rather than their toString.
 */
internal fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null -> defaultValue
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, so 3.9 gives 3. Strings are trimmed, so " 42 " gives 42, while "4.5"
 * gives the default.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

internal fun Map<String, Any?>.toJsonValues(): Map<String, Any?> {
    return mapValues { (_, value) -> value.toJsonValue() }
}

/**
 * Converts recursively, so a map nested inside a list also becomes a JSONObject.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        is Map<*, *> -> JSONObject(this.entries.associate { (key, item) -> key.toString() to item.toJsonValue() })
        is List<*> -> {
            val list = this
            JSONArray().also { array -> list.forEach { array.put(it.toJsonValue()) } }
        }
        else -> this
    }
}
