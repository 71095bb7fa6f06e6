/*
 * Converts loosely typed maps, such as decoded JSON, into the Shop model tree, and exposes the
 * shared ShopManagerService instance. toShop reads each top-level key through the private as*
 * converters, which never throw on a missing or mistyped value; they fall back to an empty string,
 * zero, false or an empty list. Nested maps go through the matching private toX mapper, and an
 * absent nested object becomes a default-constructed model, except vip, which stays null. The
 * company name is the only field that needs a search: resolveCorpName tries the known name keys at
 * the top level, then inside a set of nested objects, then in the corps list.
 */
@file:JvmName("ShopManagerServiceKt")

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

/**
 * 统一获取单例服务实例。
 */
val shopManagerService: ShopManagerService = ShopManagerService.getInstance()
/**
 * Java callers reach the instance through this function. The JvmName gives it a JVM name that
 * differs from getShopManagerService, the getter Kotlin generates for the property above, so the
 * two do not clash.
 */
@JvmName("getShopManagerServiceCall") fun getShopManagerService() = shopManagerService

/**
 * 将 Map 映射为 Shop 结构体。
 */
internal fun Map<String, Any?>.toShop(): Shop =
    Shop(
        uinfo = asMap(this["uinfo"])?.toShopUinfo() ?: ShopUinfo(),
        storeNumber = asString(this["storeNumber"]),
        ranklist = asString(this["ranklist"]),
        carDelete = asString(this["carDelete"]),
        customPricetag = asBoolean(this["customPricetag"]),
        hideDj = asBoolean(this["hideDj"]),
        businessOff = asString(this["businessOff"]),
        carAddOwner = asString(this["carAddOwner"]),
        storePortrait = asString(this["storePortrait"]),
        vip = asMap(this["vip"])?.toShopVipInfo(),
        showSyncStatus = asBoolean(this["showSyncStatus"], true),
        wxLive = asBoolean(this["wxLive"]),
        corps = asList(this["corps"]),
        storeRole = asString(this["storeRole"]),
        market = asBoolean(this["market"]),
        marketShop = asBoolean(this["marketShop"]),
        staffManage = asString(this["staffManage"]),
        markets = asList(this["markets"]),
        agencyCar = asString(this["agencyCar"]),
        storeBg = asString(this["storeBg"]),
        marketPhone = asString(this["marketPhone"]),
        popularize = asString(this["popularize"]),
        hideXdj = asBoolean(this["hideXdj"]),
        showXdj = asBoolean(this["showXdj"]),
        businessShow = asString(this["businessShow"]),
        vipStatus = asString(this["vipStatus"]),
        stockCount = asInt(this["stockCount"]),
        storeOwner = asInt(this["storeOwner"]),
        applyAgency = asString(this["applyAgency"]),
        publishBoard = asString(this["publishBoard"]),
        businessTime = asString(this["businessTime"]),
        showSoldCount = asBoolean(this["showSoldCount"]),
        dyLive = asBoolean(this["dyLive"]),
        contactCount = asInt(this["contactCount"]),
        storeLocation = asMap(this["storeLocation"])?.toShopLocation() ?: ShopLocation(),
        carAdd = asString(this["carAdd"]),
        corpLicense = asString(this["corpLicense"]),
        shopImg = asStringList(this["shopImg"]),
        storeName = asString(this["storeName"]),
        showShop = asString(this["showShop"]),
        owner = asMap(this["owner"])?.toShopOwner() ?: ShopOwner(),
        businessService = asMapList(this["businessService"]).map { it.toBusinessServiceItem() },
        carRefresh = asString(this["carRefresh"]),
        adjustPrice = asString(this["adjustPrice"]),
        corpName = resolveCorpName(this),
        sharePrize = asBoolean(this["sharePrize"]),
        companyIntro = asString(this["companyIntro"]),
        storeId = asInt(this["storeId"]),
        bindCorp = asString(this["bindCorp"]),
        corpStatus = asString(this["corpStatus"]),
        ksLive = asBoolean(this["ksLive"]),
        board = asMap(this["board"])?.toShopBoard() ?: ShopBoard(),
        printPricetag = asBoolean(this["printPricetag"]),
        contacts = asList(this["contacts"]),
        switchLang = asBoolean(this["switchLang"]),
        exchangeRate = asString(this["exchangeRate"]),
        rateAccuracy = asInt(this["rateAccuracy"], 1),
        customsCharges = asString(this["customsCharges"]),
        chargesType = asString(this["chargesType"]).ifBlank { "FOB" },
    )

/**
 * 解析企业名称，兼容多层嵌套与数组字段。
 */
private fun resolveCorpName(source: Map<String, Any?>): String {
    // The top-level map is searched first, so a name found there wins over any nested object or
    // corps entry.
    val strict = pickCorpNameFromKeys(source)
    if (strict != null) return strict
    // Order matters here: the first key whose value is a map holding a usable name decides the
    // result.
    val nestedKeys = listOf(
        "corp", "corpInfo", "company", "companyInfo", "enterprise", "enterpriseInfo",
        "authCorp", "authInfo", "cert", "certInfo", "license", "licenseInfo",
        "businessLicense", "businessLicenseInfo",
    )
    for (key in nestedKeys) {
        // A key whose value is missing or not a map is skipped rather than treated as an error.
        val m = asMap(source[key]) ?: continue
        val n = pickCorpNameFromKeys(m)
        if (n != null) return n
    }
    // When no name is found at the top level or in any nested object, the corps list decides. This
    // returns an empty string when that list is missing or has no named row, so the result is
    // never null.
    return firstApprovedCorpName(asList(source["corps"]))
}

/**
 * 在企业列表中优先选择已通过审核的企业名称。
 */
private fun firstApprovedCorpName(list: List<Any?>): String {
    // The first pass returns the first row that has both a non-blank name and an approved status.
    // For example, corps [{name:"A",status:0},{name:"B",status:1}] yields "B".
    for (raw in list) {
        // List elements that are not maps are ignored in both passes.
        val m = asMap(raw) ?: continue
        val n = pickCorpNameFromKeys(m) ?: ""
        if (n.isNotEmpty() && isApprovedCorpRow(m)) return n
    }
    // The second pass runs only when no approved row has a name. It takes the first named row
    // whatever its status, so [{name:"A",status:0}] yields "A".
    for (raw in list) {
        val m = asMap(raw) ?: continue
        val n = pickCorpNameFromKeys(m) ?: ""
        if (n.isNotEmpty()) return n
    }
    // An empty string, not null, means no company name was found.
    return ""
}

/**
 * 从候选字段中提取企业名称。
 */
private fun pickCorpNameFromKeys(source: Map<String, Any?>): String? {
    // Keys are tried in this order, so specific keys such as corpName win over the generic "name"
    // when a map holds both.
    val keys = listOf(
        "corpName", "corp_name", "companyName", "company_name", "companyFullName", "company_full_name",
        "enterpriseName", "enterprise_name", "enterpriseFullName", "enterprise_full_name",
        "entName", "unitName", "authCorpName", "auth_corp_name", "certName", "licenseName",
        "businessName", "businessLicenseName", "licenseCompanyName", "legalName",
        "企业名称", "营业执照名称", "名称", "name",
    )
    for (k in keys) {
        // Values that are not strings are stringified and every value is trimmed. A number stored
        // under corpName therefore yields its digits, while a value of only whitespace counts as
        // missing.
        val v = asString(source[k]).trim()
        if (v.isNotEmpty()) return v
    }
    // Returning null rather than an empty string tells the caller that this map had no name, so it
    // moves on to the next source.
    return null
}

/**
 * 判定企业记录是否处于审核通过状态。
 */
private fun isApprovedCorpRow(source: Map<String, Any?>): Boolean {
    // The first status key with a non-null value is used, even if that value later proves
    // unrecognised. Later keys are not consulted in that case.
    val raw = source["status"]
        ?: source["corpStatus"]
        ?: source["authStatus"]
        ?: source["verifyStatus"]
    // Int.MIN_VALUE marks a value that is not numeric. Numbers and integer strings produce a code;
    // anything else falls through to the text check below.
    val code = asInt(raw, Int.MIN_VALUE)
    // A numeric status approves the row only when it equals exactly 1. A Double 1.0 truncates to 1
    // and passes, while 0, 2 or "2" are rejected.
    if (code != Int.MIN_VALUE) return code == 1
    // A text status must match one of these words exactly after trimming. Case matters, so "TRUE"
    // is not approved, and a missing status is not approved either.
    return when (asString(raw).trim()) {
        "是", "通过", "true", "已认证", "已通过", "认证成功", "认证通过" -> true
        else -> false
    }
}

/**
 * 映射 uinfo 节点。
 */
private fun Map<String, Any?>.toShopUinfo(): ShopUinfo =
    ShopUinfo(
        wx = asString(this["wx"]),
        phone = asString(this["phone"]),
        portraitUrl = asString(this["portraitUrl"]),
        nickname = asString(this["nickname"]),
        userId = asInt(this["userId"]),
    )

/**
 * 映射 vip 节点。
 */
private fun Map<String, Any?>.toShopVipInfo(): ShopVipInfo =
    ShopVipInfo(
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
        nextVip = asString(this["nextVip"]),
    )

/**
 * 映射 storeLocation 节点。
 */
private fun Map<String, Any?>.toShopLocation(): ShopLocation =
    ShopLocation(
        address = asString(this["address"]),
        province = asString(this["province"]),
        city = asString(this["city"]),
        location = asMap(this["location"])?.toShopLocationInfo() ?: ShopLocationInfo(),
    )

/**
 * 映射 location 详细节点。
 */
private fun Map<String, Any?>.toShopLocationInfo(): ShopLocationInfo =
    ShopLocationInfo(
        address = asString(this["address"]),
        adInfo = asMap(this["ad_info"] ?: this["adInfo"])?.toAdInfo() ?: AdInfo(),
        location = asMap(this["location"])?.toShopLocationPoint() ?: ShopLocationPoint(),
        title = asString(this["title"]),
    )

/**
 * 映射 ad_info 节点。
 */
private fun Map<String, Any?>.toAdInfo(): AdInfo =
    AdInfo(
        province = asString(this["province"]),
        adcode = asString(this["adcode"]),
        city = asString(this["city"]),
        district = asString(this["district"]),
    )

/**
 * 映射经纬度节点。
 */
private fun Map<String, Any?>.toShopLocationPoint(): ShopLocationPoint =
    ShopLocationPoint(
        lng = asDouble(this["lng"]),
        lat = asDouble(this["lat"]),
    )

/**
 * 映射 owner 节点。
 */
private fun Map<String, Any?>.toShopOwner(): ShopOwner =
    ShopOwner(
        phone = asString(this["phone"]),
        portraitUrl = asString(this["portraitUrl"]),
        identity = asString(this["identity"]),
        nickname = asString(this["nickname"]),
        userId = asInt(this["userId"]),
    )

/**
 * 映射 businessService 数组元素。
 */
private fun Map<String, Any?>.toBusinessServiceItem(): BusinessServiceItem =
    BusinessServiceItem(
        itemName = asString(this["itemName"]),
        sortIndex = asInt(this["sortIndex"]),
        selected = asBoolean(this["selected"]),
    )

/**
 * 映射 board 节点。
 */
private fun Map<String, Any?>.toShopBoard(): ShopBoard =
    ShopBoard(
        content = asString(this["content"]),
        status = asString(this["status"]),
    )

/**
 * 安全转换为 String。
 */
private fun asString(value: Any?): String = when (value) {
    is String -> value
    // Mapping null to an empty string lets every String field of the models be filled without null
    // checks. Any other non-string value, such as a number or a map, becomes its toString text.
    null -> ""
    else -> value.toString()
}

/**
 * 安全转换为 Int。
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: defaultValue
    else -> defaultValue
}

/**
 * 安全转换为 Double。
 */
private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double = when (value) {
    is Number -> value.toDouble()
    is String -> value.toDoubleOrNull() ?: defaultValue
    else -> defaultValue
}

/**
 * 安全转换为 Boolean。
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value == "true" || value == "1"
    else -> defaultValue
}

/**
 * 安全转换为 Map。
 */
private fun asMap(value: Any?): Map<String, Any?>? = value as? Map<String, Any?>

/**
 * 安全转换为 List。
 */
private fun asList(value: Any?): List<Any> = value as? List<Any> ?: emptyList()

/**
 * 安全转换为字符串列表。
 */
private fun asStringList(value: Any?): List<String> =
    (value as? List<Any?>)?.map { asString(it) } ?: emptyList()

/**
 * 安全转换为 Map 列表。
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> =
    value as? List<Map<String, Any?>> ?: emptyList()
