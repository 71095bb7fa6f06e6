package cn.valrorio.common.services

import cn.valrorio.common.models.AdInfo
import cn.valrorio.common.models.BusinessServiceItem
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopBoard
import cn.valrorio.common.models.ShopLocation
import cn.valrorio.common.models.ShopLocationInfo
import cn.valrorio.common.models.ShopLocationPoint
import cn.valrorio.common.models.ShopOwner
import cn.valrorio.common.models.ShopUinfo
import cn.valrorio.common.models.ShopVipInfo
import cn.valrorio.core.database.entities.ShopEntity
import org.json.JSONArray
import org.json.JSONObject

val shopService: ShopService = ShopService.getInstance()

// Nested objects searched when a market shop field is missing at the top level.
private val marketShopContainerKeys = listOf("shop", "store", "marketShop", "market_shop", "info")

/**
 * A null in the patch keeps the current value, which means a patch can never clear a field to
 * null. Fields not listed here, such as storeId and vip, are never changed by a patch.
 */
internal fun Shop.applyPatch(patch: ShopLocalPatch): Shop =
    copy(
        uinfo = patch.uinfo ?: uinfo,
        storePortrait = patch.storePortrait ?: storePortrait,
        showSyncStatus = patch.showSyncStatus ?: showSyncStatus,
        wxLive = patch.wxLive ?: wxLive,
        corps = patch.corps ?: corps,
        storeRole = patch.storeRole ?: storeRole,
        storeBg = patch.storeBg ?: storeBg,
        marketPhone = patch.marketPhone ?: marketPhone,
        showXdj = patch.showXdj ?: showXdj,
        stockCount = patch.stockCount ?: stockCount,
        applyAgency = patch.applyAgency ?: applyAgency,
        businessTime = patch.businessTime ?: businessTime,
        showSoldCount = patch.showSoldCount ?: showSoldCount,
        dyLive = patch.dyLive ?: dyLive,
        contactCount = patch.contactCount ?: contactCount,
        storeLocation = patch.storeLocation ?: storeLocation,
        corpLicense = patch.corpLicense ?: corpLicense,
        shopImg = patch.shopImg ?: shopImg,
        storeName = patch.storeName ?: storeName,
        showShop = patch.showShop ?: showShop,
        owner = patch.owner ?: owner,
        businessService = patch.businessService ?: businessService,
        corpName = patch.corpName ?: corpName,
        sharePrize = patch.sharePrize ?: sharePrize,
        companyIntro = patch.companyIntro ?: companyIntro,
        bindCorp = patch.bindCorp ?: bindCorp,
        corpStatus = patch.corpStatus ?: corpStatus,
        ksLive = patch.ksLive ?: ksLive,
        contacts = patch.contacts ?: contacts,
        switchLang = patch.switchLang ?: switchLang,
        exchangeRate = patch.exchangeRate ?: exchangeRate,
        rateAccuracy = patch.rateAccuracy ?: rateAccuracy,
        customsCharges = patch.customsCharges ?: customsCharges,
        chargesType = patch.chargesType ?: chargesType
    )

/**
 * Returns only corporate fields that are present in the map and differ from target. A key with a
 * null value counts as present and becomes "" or an empty list. The result is null when nothing
 * changed, so callers can skip a write.
 */
internal fun Map<String, Any?>.toCorpPatch(target: Shop): ShopLocalPatch? {
    var patch = ShopLocalPatch()
    var changed = false

    if (containsKey("corpName")) {
        val value = asString(this["corpName"])
        if (value != target.corpName) {
            patch = patch.copy(corpName = value)
            changed = true
        }
    }
    if (containsKey("bindCorp")) {
        val value = asString(this["bindCorp"])
        if (value != target.bindCorp) {
            patch = patch.copy(bindCorp = value)
            changed = true
        }
    }
    if (containsKey("corpLicense")) {
        val value = asString(this["corpLicense"])
        if (value != target.corpLicense) {
            patch = patch.copy(corpLicense = value)
            changed = true
        }
    }
    if (containsKey("corpStatus")) {
        val value = asString(this["corpStatus"])
        if (value != target.corpStatus) {
            patch = patch.copy(corpStatus = value)
            changed = true
        }
    }
    // The comparison is structural list equality, so a reordered list counts as a change.
    if (containsKey("corps")) {
        val value = this["corps"].asAnyList()
        if (value != target.corps) {
            patch = patch.copy(corps = value)
            changed = true
        }
    }

    return if (changed) patch else null
}

/**
 * sharePrize is stored as 1 or 0. The full shop also goes into shopJson, so it can be rebuilt
 * through toShop after the JSON text is parsed back into a map.
 */
internal fun Shop.toShopEntity(userId: Long, sortOrder: Int): ShopEntity = ShopEntity(
    userId = userId,
    storeId = storeId,
    storeName = storeName,
    storeNumber = storeNumber,
    contactCount = contactCount,
    stockCount = stockCount,
    vipStatus = vipStatus,
    sharePrize = if (sharePrize) 1 else 0,
    sortOrder = sortOrder,
    shopJson = toJsonString()
)

/**
 * Key names must match what toShop reads so that a stored shop round-trips. Nested objects go
 * through their toMap functions, and lists are wrapped in JSONArray.
 */
private fun Shop.toJsonString(): String {
    val json = JSONObject(
        mapOf(
            "uinfo" to uinfo.toMap(),
            "storeNumber" to storeNumber,
            "ranklist" to ranklist,
            "carDelete" to carDelete,
            "customPricetag" to customPricetag,
            "hideDj" to hideDj,
            "businessOff" to businessOff,
            "carAddOwner" to carAddOwner,
            "storePortrait" to storePortrait,
            "vip" to vip?.toMap(),
            "showSyncStatus" to showSyncStatus,
            "wxLive" to wxLive,
            "corps" to JSONArray(corps),
            "storeRole" to storeRole,
            "market" to market,
            "marketShop" to marketShop,
            "staffManage" to staffManage,
            "markets" to JSONArray(markets),
            "agencyCar" to agencyCar,
            "storeBg" to storeBg,
            "marketPhone" to marketPhone,
            "popularize" to popularize,
            "hideXdj" to hideXdj,
            "showXdj" to showXdj,
            "businessShow" to businessShow,
            "vipStatus" to vipStatus,
            "stockCount" to stockCount,
            "storeOwner" to storeOwner,
            "applyAgency" to applyAgency,
            "publishBoard" to publishBoard,
            "businessTime" to businessTime,
            "showSoldCount" to showSoldCount,
            "dyLive" to dyLive,
            "contactCount" to contactCount,
            "storeLocation" to storeLocation.toMap(),
            "carAdd" to carAdd,
            "corpLicense" to corpLicense,
            "shopImg" to JSONArray(shopImg),
            "storeName" to storeName,
            "showShop" to showShop,
            "owner" to owner.toMap(),
            "businessService" to JSONArray(businessService.map { it.toMap() }),
            "carRefresh" to carRefresh,
            "adjustPrice" to adjustPrice,
            "corpName" to corpName,
            "sharePrize" to sharePrize,
            "companyIntro" to companyIntro,
            "storeId" to storeId,
            "bindCorp" to bindCorp,
            "corpStatus" to corpStatus,
            "ksLive" to ksLive,
            "board" to board.toMap(),
            "printPricetag" to printPricetag,
            "contacts" to JSONArray(contacts),
            "switchLang" to switchLang,
            "exchangeRate" to exchangeRate,
            "rateAccuracy" to rateAccuracy,
            "customsCharges" to customsCharges,
            "chargesType" to chargesType
        )
    )
    return json.toString()
}

/**
 * Missing or malformed nested objects become default instances, but vip stays null. showSyncStatus
 * defaults to true, rateAccuracy to 1 and chargesType to "FOB" when absent.
 */
internal fun Map<String, Any?>.toShop(): Shop = Shop(
    uinfo = this["uinfo"].asMap()?.toShopUinfo() ?: ShopUinfo(),
    storeNumber = asString(this["storeNumber"]),
    ranklist = asString(this["ranklist"]),
    carDelete = asString(this["carDelete"]),
    customPricetag = this["customPricetag"].asBoolean(),
    hideDj = this["hideDj"].asBoolean(),
    businessOff = asString(this["businessOff"]),
    carAddOwner = asString(this["carAddOwner"]),
    storePortrait = asString(this["storePortrait"]),
    vip = this["vip"].asMap()?.toShopVipInfo(),
    showSyncStatus = this["showSyncStatus"].asBoolean(default = true),
    wxLive = this["wxLive"].asBoolean(),
    corps = this["corps"].asAnyList(),
    storeRole = asString(this["storeRole"]),
    market = this["market"].asBoolean(),
    marketShop = this["marketShop"].asBoolean(),
    staffManage = asString(this["staffManage"]),
    markets = this["markets"].asAnyList(),
    agencyCar = asString(this["agencyCar"]),
    storeBg = asString(this["storeBg"]),
    marketPhone = asString(this["marketPhone"]),
    popularize = asString(this["popularize"]),
    hideXdj = this["hideXdj"].asBoolean(),
    showXdj = this["showXdj"].asBoolean(),
    businessShow = asString(this["businessShow"]),
    vipStatus = asString(this["vipStatus"]),
    stockCount = asInt(this["stockCount"]),
    storeOwner = asInt(this["storeOwner"]),
    applyAgency = asString(this["applyAgency"]),
    publishBoard = asString(this["publishBoard"]),
    businessTime = asString(this["businessTime"]),
    showSoldCount = this["showSoldCount"].asBoolean(),
    dyLive = this["dyLive"].asBoolean(),
    contactCount = asInt(this["contactCount"]),
    storeLocation = this["storeLocation"].asMap()?.toShopLocation() ?: ShopLocation(),
    carAdd = asString(this["carAdd"]),
    corpLicense = asString(this["corpLicense"]),
    shopImg = asStringList(this["shopImg"]),
    storeName = asString(this["storeName"]),
    showShop = asString(this["showShop"]),
    owner = this["owner"].asMap()?.toShopOwner() ?: ShopOwner(),
    businessService = asMapList(this["businessService"]).map { it.toBusinessServiceItem() },
    carRefresh = asString(this["carRefresh"]),
    adjustPrice = asString(this["adjustPrice"]),
    corpName = asString(this["corpName"]),
    sharePrize = this["sharePrize"].asBoolean(),
    companyIntro = asString(this["companyIntro"]),
    storeId = asInt(this["storeId"]),
    bindCorp = asString(this["bindCorp"]),
    corpStatus = asString(this["corpStatus"]),
    ksLive = this["ksLive"].asBoolean(),
    board = this["board"].asMap()?.toShopBoard() ?: ShopBoard(),
    printPricetag = this["printPricetag"].asBoolean(),
    contacts = this["contacts"].asAnyList(),
    switchLang = this["switchLang"].asBoolean(),
    exchangeRate = asString(this["exchangeRate"]),
    rateAccuracy = asInt(this["rateAccuracy"], default = 1),
    customsCharges = asString(this["customsCharges"]),
    chargesType = asString(this["chargesType"], default = "FOB")
)

internal fun Map<String, Any?>.toShopInfo(): ShopInfo = ShopInfo(
    storeId = asLong(this["storeId"]),
    storeName = asString(this["storeName"]),
    storeLogo = asString(this["storeLogo"])
)

/**
 * A missing status defaults to "关闭", whereas toShopBoard leaves status empty.
 */
internal fun Map<String, Any?>.toShopBoardInfo(): ShopBoardInfo = ShopBoardInfo(
    status = asString(this["status"], default = "关闭"),
    content = asString(this["content"])
)

/**
 * isBusinessOff and isBusinessShow are passed through unconverted, and the whole source map is
 * kept in raw.
 */
internal fun Map<String, Any?>.toShopBusinessContact(): ShopBusinessContact = ShopBusinessContact(
    userId = asLong(this["userId"]),
    nickname = asString(this["nickname"]),
    portrait = asString(this["portrait"]),
    phone = asString(this["phone"]),
    wx = asString(this["wx"]),
    customers = asInt(this["customers"]),
    isBusinessOff = this["isBusinessOff"],
    isBusinessShow = this["isBusinessShow"],
    raw = this
)

/**
 * Accepts several field-name spellings because market shop payloads vary. The whole source map is
 * kept in raw so that fields not read here stay reachable.
 */
internal fun Map<String, Any?>.toMarketShopItem(): MarketShopItem = MarketShopItem(
    storeId = firstMarketLong("storeId", "store_id", "id", "shopId", "shop_id"),
    storeName = firstMarketString("storeName", "store_name", "shopName", "shop_name", "name", "title"),
    storePortrait = firstMarketString(
        "storePortrait",
        "store_portrait",
        "portrait",
        "portraitUrl",
        "portrait_url",
        "logo",
        "storeLogo",
        "store_logo"
    ),
    customers = firstMarketInt(
        "customers",
        "customerCount",
        "customer_count",
        "customerNum",
        "customer_num",
        "serves",
        "serveCount",
        "serve_count"
    ),
    raw = this
)

/**
 * Top-level keys are tried first in the given order; trimmed blank values are skipped. Only after
 * that are the container maps searched, recursively, so a value nested two levels deep under
 * "shop" then "info" is still found.
 */
private fun Map<String, Any?>.firstMarketString(vararg keys: String): String {
    keys.forEach { key ->
        asString(this[key]).trim().takeIf { it.isNotEmpty() }?.let { return it }
    }
    marketShopContainerKeys.forEach { key ->
        val nested = mapValue(key) ?: return@forEach
        nested.firstMarketString(*keys).takeIf { it.isNotBlank() }?.let { return it }
    }
    return ""
}

/**
 * A value of zero or less counts as missing, so an "id" of 0 falls through to the next key or to a
 * nested container. The result is 0 only when nothing positive is found.
 */
private fun Map<String, Any?>.firstMarketLong(vararg keys: String): Long {
    keys.forEach { key ->
        asLong(this[key]).takeIf { it > 0L }?.let { return it }
    }
    marketShopContainerKeys.forEach { key ->
        val nested = mapValue(key) ?: return@forEach
        nested.firstMarketLong(*keys).takeIf { it > 0L }?.let { return it }
    }
    return 0L
}

/**
 * Follows the same rule as firstMarketLong: a count of zero or less is treated as missing and the
 * search continues.
 */
private fun Map<String, Any?>.firstMarketInt(vararg keys: String): Int {
    keys.forEach { key ->
        asInt(this[key]).takeIf { it > 0 }?.let { return it }
    }
    marketShopContainerKeys.forEach { key ->
        val nested = mapValue(key) ?: return@forEach
        nested.firstMarketInt(*keys).takeIf { it > 0 }?.let { return it }
    }
    return 0
}

private fun Map<String, Any?>.toShopUinfo(): ShopUinfo = ShopUinfo(
    wx = asString(this["wx"]),
    phone = asString(this["phone"]),
    portraitUrl = asString(this["portraitUrl"]),
    nickname = asString(this["nickname"]),
    userId = asInt(this["userId"])
)

private fun ShopUinfo.toMap(): Map<String, Any?> = mapOf(
    "wx" to wx,
    "phone" to phone,
    "portraitUrl" to portraitUrl,
    "nickname" to nickname,
    "userId" to userId
)

/**
 * permission is kept in whatever form it arrived, with no conversion.
 */
private fun Map<String, Any?>.toShopVipInfo(): ShopVipInfo = ShopVipInfo(
    vid = asString(this["vid"]),
    vipDays = asInt(this["vipDays"]),
    vinCount = asInt(this["vinCount"]),
    startTime = asString(this["startTime"]),
    endTime = asString(this["endTime"]),
    body = asString(this["body"]),
    status = asString(this["status"]),
    icon = asString(this["icon"]),
    permission = this["permission"],
    id = asInt(this["id"]),
    nextVip = asString(this["nextVip"])
)

private fun ShopVipInfo.toMap(): Map<String, Any?> = mapOf(
    "vid" to vid,
    "vipDays" to vipDays,
    "vinCount" to vinCount,
    "startTime" to startTime,
    "endTime" to endTime,
    "body" to body,
    "status" to status,
    "icon" to icon,
    "permission" to permission,
    "id" to id,
    "nextVip" to nextVip
)

private fun Map<String, Any?>.toShopLocation(): ShopLocation = ShopLocation(
    address = asString(this["address"]),
    province = asString(this["province"]),
    city = asString(this["city"]),
    location = this["location"].asMap()?.toShopLocationInfo() ?: ShopLocationInfo()
)

private fun ShopLocation.toMap(): Map<String, Any?> = mapOf(
    "address" to address,
    "province" to province,
    "city" to city,
    "location" to location.toMap()
)

/**
 * Accepts both "ad_info" and "adInfo" on read but always writes "ad_info", so stored data uses a
 * single spelling.
 */
private fun Map<String, Any?>.toShopLocationInfo(): ShopLocationInfo = ShopLocationInfo(
    address = asString(this["address"]),
    adInfo = (this["ad_info"] ?: this["adInfo"]).asMap()?.toAdInfo() ?: AdInfo(),
    location = this["location"].asMap()?.toShopLocationPoint() ?: ShopLocationPoint(),
    title = asString(this["title"])
)

private fun ShopLocationInfo.toMap(): Map<String, Any?> = mapOf(
    "address" to address,
    "ad_info" to adInfo.toMap(),
    "location" to location.toMap(),
    "title" to title
)

private fun Map<String, Any?>.toAdInfo(): AdInfo = AdInfo(
    province = asString(this["province"]),
    adcode = asString(this["adcode"]),
    city = asString(this["city"]),
    district = asString(this["district"])
)

private fun AdInfo.toMap(): Map<String, Any?> = mapOf(
    "province" to province,
    "adcode" to adcode,
    "city" to city,
    "district" to district
)

private fun Map<String, Any?>.toShopLocationPoint(): ShopLocationPoint = ShopLocationPoint(
    lng = asDouble(this["lng"]),
    lat = asDouble(this["lat"])
)

private fun ShopLocationPoint.toMap(): Map<String, Any?> = mapOf(
    "lng" to lng,
    "lat" to lat
)

private fun Map<String, Any?>.toShopOwner(): ShopOwner = ShopOwner(
    phone = asString(this["phone"]),
    portraitUrl = asString(this["portraitUrl"]),
    identity = asString(this["identity"]),
    nickname = asString(this["nickname"]),
    userId = asInt(this["userId"])
)

private fun ShopOwner.toMap(): Map<String, Any?> = mapOf(
    "phone" to phone,
    "portraitUrl" to portraitUrl,
    "identity" to identity,
    "nickname" to nickname,
    "userId" to userId
)

private fun Map<String, Any?>.toBusinessServiceItem(): BusinessServiceItem = BusinessServiceItem(
    itemName = asString(this["itemName"]),
    sortIndex = asInt(this["sortIndex"]),
    selected = this["selected"].asBoolean()
)

private fun BusinessServiceItem.toMap(): Map<String, Any?> = mapOf(
    "itemName" to itemName,
    "sortIndex" to sortIndex,
    "selected" to selected
)

private fun Map<String, Any?>.toShopBoard(): ShopBoard = ShopBoard(
    content = asString(this["content"]),
    status = asString(this["status"])
)

private fun ShopBoard.toMap(): Map<String, Any?> = mapOf(
    "content" to content,
    "status" to status
)

/**
 * "code" takes priority. "status" is read only when "code" is absent or not an integer. If neither
 * is usable, the result is 0.
 */
internal fun Map<String, Any?>.responseCode(): Int = asInt(this["code"], asInt(this["status"], 0))

/**
 * The Map cast is unchecked, so non-string keys are not rejected here. String input is parsed as a
 * JSON object; malformed text gives null instead of throwing.
 */
@Suppress("UNCHECKED_CAST")
internal fun Any?.asMap(): Map<String, Any?>? = when (val value = this) {
    is Map<*, *> -> value as Map<String, Any?>
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
}

internal fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = this[key].asMap()

internal fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> =
    this[key].asMapListOrNull().orEmpty()

/**
 * Elements that are not object-like are dropped, so the result can be shorter than the source. A
 * string is parsed as a JSON array; malformed text gives null.
 */
internal fun Any?.asMapListOrNull(): List<Map<String, Any?>>? = when (val value = this) {
    is List<*> -> value.mapNotNull { it.asMap() }
    is JSONArray -> (0 until value.length()).mapNotNull { index -> value.opt(index).asMap() }
    is String -> runCatching { JSONArray(value) }.getOrNull()?.asMapListOrNull()
    else -> null
}

private fun asMapList(value: Any?): List<Map<String, Any?>> = value.asMapListOrNull().orEmpty()

/**
 * Null elements are dropped, and JSONObject.NULL in a JSONArray is dropped too. Unlike
 * asMapListOrNull, a JSON string is not parsed and gives an empty list.
 */
internal fun Any?.asAnyList(): List<Any> = when (val value = this) {
    is List<*> -> value.filterNotNull()
    is JSONArray -> (0 until value.length()).mapNotNull { index -> normalizeJsonValue(value.opt(index)) }
    else -> emptyList()
}

/**
 * Unlike asAnyList, nulls are kept and become "", so element positions are preserved.
 */
private fun asStringList(value: Any?): List<String> = when (value) {
    is List<*> -> value.map { asString(it) }
    is JSONArray -> (0 until value.length()).map { index -> asString(value.opt(index)) }
    else -> emptyList()
}

/**
 * JSON null and Kotlin null both become the default. Any other non-string value goes through
 * toString, so 12 becomes "12" and a nested map becomes its map text.
 */
private fun asString(value: Any?, default: String = ""): String = when (value) {
    null, JSONObject.NULL -> default
    is String -> value
    else -> value.toString()
}

/**
 * Numbers are truncated, so 3.9 becomes 3. A decimal string such as "3.9" fails toIntOrNull and
 * gives the default. true maps to 1 and false to 0.
 */
private fun asInt(value: Any?, default: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: default
    is Boolean -> if (value) 1 else 0
    else -> default
}

private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: default
    is Boolean -> if (value) 1L else 0L
    else -> default
}

/**
 * Text is trimmed, then parsed whole; if that fails the first signed decimal run is used. For
 * example, " 116.4°E" gives 116.4, and "abc" gives the default.
 */
private fun asDouble(value: Any?, default: Double = 0.0): Double = when (value) {
    is Number -> value.toDouble()
    is String -> {
        val text = value.trim()
        text.toDoubleOrNull()
            ?: Regex("-?\\d+(\\.\\d+)?").find(text)?.value?.toDoubleOrNull()
            ?: default
    }
    is Boolean -> if (value) 1.0 else 0.0
    else -> default
}

/**
 * Returns null for blank text, JSON-looking text, unparsable text and NaN or infinite results, so
 * callers can tell "no score" from zero. Text is trimmed first; "4.5分" yields 4.5 through the
 * first numeric run, but text starting with "{" or "[" is never mined for digits.
 */
internal fun Any?.asScoreDoubleOrNull(): Double? = when (val value = this) {
    is Number -> value.toDouble()
    is String -> {
        val text = value.trim()
        // Without this check, a serialized object such as "{\"score\":3}" would produce 3 from the
        // regex fallback and be read as a real score.
        if (text.startsWith("{") || text.startsWith("[")) {
            null
        } else {
            text.toDoubleOrNull() ?: Regex("-?\\d+(\\.\\d+)?").find(text)?.value?.toDoubleOrNull()
        }
    }
    else -> null
}?.takeIf { it.isFinite() }

/**
 * Only "true"/"1" and "false"/"0", trimmed and case-insensitive, are recognised. Any other string,
 * such as "yes", gives the default. A number is true when its truncated Int value is nonzero, so
 * 0.5 counts as false.
 */
internal fun Any?.asBoolean(default: Boolean = false): Boolean = when (val value = this) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
        "true", "1" -> true
        "false", "0" -> false
        else -> default
    }
    else -> default
}

/**
 * A linked map keeps the key order returned by keys().
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

/**
 * Converts org.json containers into plain maps and lists recursively so that downstream code sees
 * only Kotlin types. JSON null becomes Kotlin null. Nested lists keep their nulls.
 */
private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> buildList {
        for (index in 0 until value.length()) {
            add(normalizeJsonValue(value.opt(index)))
        }
    }
    else -> value
}
