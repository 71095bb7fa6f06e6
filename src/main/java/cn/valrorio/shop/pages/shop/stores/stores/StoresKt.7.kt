package cn.valrorio.shop.pages.shop.stores.stores

import cn.valrorio.common.models.BusinessServiceItem
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.models.ShopLocation
import cn.valrorio.common.models.ShopLocationInfo
import cn.valrorio.common.models.ShopLocationPoint
import cn.valrorio.common.models.ShopOwner
import cn.valrorio.common.models.ShopUinfo
import org.json.JSONArray

// Converts loosely typed maps and values into the store, car and location
// models, and builds route maps and display text from them.
private fun Map<String, Any?>.toShopCar() = ShopCar(
    sbId = get("sbId").asInt(get("billId").asInt()),
    carId = get("carId").asString(),
    carImg = get("carImg").toImageList(),
    carVideo = get("carVideo").asString(),
    billType = get("billType").asString(),
    carType = get("carType").asString(),
    truckType = get("truckType").asString(),
    carSystem = get("carSystem").asString(),
    carSystemEn = get("carSystemEn").asString(
        get("carSystemEN").asString(
            get("carSystem_en").asString(
                get("carSystemEnglish").asString(
                    get("englishCarSystem").asString(get("enCarSystem").asString())
                )
            )
        )
    ),
    firstLicenceDate = get("firstLicenceDate").asString(),
    vehicleMileage = get("vehicleMileage").asString(),
    carMotor = get("carMotor").asString(),
    carGearbox = get("carGearbox").asString(),
    zuowei = get("zuowei").asInt(),
    carLocation = get("carLocation").asString(),
    shopPrice = get("shopPrice").asString(),
    externalBiddingPrice = get("externalBiddingPrice").asString(),
    hallShopPrice = get("hallShopPrice").asString(),
    hallPrice = get("hallPrice").asString(),
    priceType = get("priceType").asInt(),
    hallPriceType = get("hallPriceType").asInt(),
    floorPrice = get("floorPrice").asString(),
    dyLive = get("dyLive").asBoolean(),
    ksLive = get("ksLive").asBoolean(),
    wxLive = get("wxLive").asBoolean(),
    dyReason = get("dyReason").asString(),
    ksReason = get("ksReason").asString(),
    carVIN = get("carVIN").asString(),
    licenseNumber = get("licenseNumber").asString(),
    carport = get("carport").asString(),
    carInfoType = get("carInfoType").asString(),
    trailerType = get("trailerType").asString(),
    suspendType = get("suspendType").asString(),
    axlesNumber = get("axlesNumber").asString(),
    truckSeating = get("truckSeating").asString(),
    truckActuator = get("truckActuator").asString(),
    billId = get("billId").asInt(get("sbId").asInt()),
    click = get("click").asBoolean(),
    depositLabel = get("depositLabel").asString(),
    isNew = get("isNew").asBoolean(),
    isEarnestMoney = get("isEarnestMoney").asBoolean(),
    detectionReportId = get("detectionReportId").asInt()
)

/**
 * A value that is not a map yields an empty ImageList rather than failing.
 */
private fun Any?.toImageList(): ImageList {
    val source = asMap() ?: return ImageList()
    return ImageList(
        list = source["list"].asMapList().map { item ->
            ImageItem(
                sortIndex = item["sortIndex"].asInt(),
                type = item["type"].asInt(),
                url = item["url"].asString().fillImageUrl(),
                remarks = item["remarks"].asString()
            )
        },
        first = source["first"].asString().fillImageUrl()
    )
}

/**
 * Trims the value first. Blank values and absolute http or https URLs are returned as they are,
 * and any other value is treated as a path under the image host, so "a.jpg" gets the host prefix.
 */
private fun String.fillImageUrl(): String {
    val value = trim()
    if (value.isBlank() || value.startsWith("http://") || value.startsWith("https://")) {
        return value
    }
    return "https://img.example/img/$value"
}
/**
 * Only externalBiddingPrice is masked. A blank price or fuzzyType 0 returns the car unchanged, and
 * unknown types keep the original text.
 */
private fun ShopCar.applyFuzzyPrice(fuzzyType: Int): ShopCar {
    val original = externalBiddingPrice
    if (original.isBlank() || fuzzyType == 0) return this
    val fuzzy = when (fuzzyType) {
        // Type 1 hides the decimals: "12.34" becomes "12.xx", and "12" becomes "12.x".
        1 -> if (original.contains('.')) {
            original.substringBefore('.') + "." + "x".repeat(original.substringAfter('.').length)
        } else {
            "$original.x"
        }

        // Type 2 hides the last integer digit but keeps the decimals: "12.34" becomes "1x.34", and
        // "12" becomes "1x".
        2 -> if (original.contains('.')) {
            original.substringBefore('.').replaceLastCharWithX() + "." + original.substringAfter('.')
        } else {
            original.replaceLastCharWithX()
        }

        // Type 3 replaces the whole price with "-1".
        3 -> "-1"
        else -> original
    }
    return copy(externalBiddingPrice = fuzzy)
}

/**
 * A string of length 0 or 1 becomes "x", so ".5" under type 2 gives "x.5".
 */
private fun String.replaceLastCharWithX(): String {
    return if (length <= 1) "x" else substring(0, length - 1) + "x"
}

/**
 * A positive sbId wins over billId, and 0 means neither is positive. When the car comes from
 * toShopCar, each of the two ids falls back to the other.
 */
private fun ShopCar.citywideDetailId(): Int {
    return listOf(sbId, billId).firstOrNull { it > 0 } ?: 0
}

/**
 * storeId is added only when it is positive, so a default of 0 leaves the key out entirely.
 */
private fun ShopCar.toRouteMap(storeId: Int = 0): Map<String, Any?> {
    return buildMap {
        put("sbId", sbId)
        put("carId", carId)
        put("billId", billId)
        put("carSystem", carSystem)
        put("carSystemEn", carSystemEn)
        put("carType", carType)
        put("shopPrice", shopPrice)
        put("hallShopPrice", hallShopPrice)
        put("externalBiddingPrice", externalBiddingPrice)
        put("hallPrice", hallPrice)
        put("carImg", routeImageMap())
        if (storeId > 0) put("storeId", storeId)
    }
}

/**
 * The "storeId" key is always present. A null shop or a non-positive storeId falls back to
 * fallbackStoreId.
 */
private fun Shop?.toDetailsRouteMap(fallbackStoreId: Int = 0): Map<String, Any?> {
    val id = this?.storeId?.takeIf { it > 0 }
        ?: fallbackStoreId
    return mapOf("storeId" to id)
}

private fun ShopCar.routeImageMap(): Map<String, Any?> {
    // A carImg that is not an ImageList gives an empty map, not a missing key.
    val imageList = carImg as? ImageList ?: return emptyMap()
    return mapOf(
        "first" to imageList.first,
        "list" to imageList.list.map { item ->
            mapOf(
                "sortIndex" to item.sortIndex,
                "type" to item.type,
                "url" to item.url,
                "remarks" to item.remarks
            )
        }
    )
}

private fun Shop?.storeNameOrDefault(): String {
    // A null shop or a blank name both show the default store name.
    return this?.storeName?.takeIf { it.isNotBlank() } ?: "默认店铺"
}

private fun Shop?.phoneText(): String {
    if (this == null) return ""
    // The first non-blank number wins, in this order: user phone, owner phone, market phone. If
    // all are blank, the result is "".
    return listOf(uinfo.phone, owner.phone, marketPhone).firstOrNull { it.isNotBlank() }.orEmpty()
}

private fun Shop?.wxText(): String {
    if (this == null) return ""
    return uinfo.wx
}

private fun Shop?.hasAgency(): Boolean {
    if (this == null) return false
    // The flags are strings, so only the exact text "1" counts as agency.
    return applyAgency == "1" || agencyCar == "1"
}

/**
 * An existing Shop is returned as is. Anything that is not a map gives null.
 */
private fun Any?.asShopOrNull(): Shop? {
    if (this is Shop) return this
    val root = asMap() ?: return null
    // A missing or malformed uinfo or owner becomes an empty map, so their fields take the
    // asString and asInt defaults. The portraitUrl, nickname and userId keys map to namesUrl,
    // names and uid.
    val uinfo = root["uinfo"].asMap().orEmpty()
    val owner = root["owner"].asMap().orEmpty()
    return Shop(
        uinfo = ShopUinfo(
            wx = uinfo["wx"].asString(),
            phone = uinfo["phone"].asString(),
            namesUrl = uinfo["portraitUrl"].asString(),
            names = uinfo["nickname"].asString(),
            uid = uinfo["userId"].asInt()
        ),
        storeNumber = root["storeNumber"].asString(),
        ranklist = root["ranklist"].asString(),
        carDelete = root["carDelete"].asString(),
        customPricetag = root["customPricetag"].asBoolean(),
        hideDj = root["hideDj"].asBoolean(),
        businessOff = root["businessOff"].asString(),
        carAddOwner = root["carAddOwner"].asString(),
        storePortrait = root["storePortrait"].asString(),
        showSyncStatus = root["showSyncStatus"].asBoolean(),
        wxLive = root["wxLive"].asBoolean(),
        corps = root["corps"].asAnyList(),
        storeRole = root["storeRole"].asString(),
        market = root["market"].asBoolean(),
        marketShop = root["marketShop"].asBoolean(),
        staffManage = root["staffManage"].asString(),
        markets = root["markets"].asAnyList(),
        agencyCar = root["agencyCar"].asString(),
        storeBg = root["storeBg"].asString(),
        marketPhone = root["marketPhone"].asString(),
        popularize = root["popularize"].asString(),
        hideXdj = root["hideXdj"].asBoolean(),
        showXdj = root["showXdj"].asBoolean(),
        businessShow = root["businessShow"].asString(),
        vipStatus = root["vipStatus"].asString(),
        stockCount = root["stockCount"].asInt(),
        storeOwner = root["storeOwner"].asInt(),
        applyAgency = root["applyAgency"].asString(),
        publishBoard = root["publishBoard"].asString(),
        businessTime = root["businessTime"].asString(),
        showSoldCount = root["showSoldCount"].asBoolean(),
        dyLive = root["dyLive"].asBoolean(),
        contactCount = root["contactCount"].asInt(),
        storeLocation = root["storeLocation"].asShopLocation(),
        carAdd = root["carAdd"].asString(),
        corpLicense = root["corpLicense"].asString(),
        shopImg = root["shopImg"].asStringList(),
        storeName = root["storeName"].asString(),
        showShop = root["showShop"].asString(),
        owner = ShopOwner(
            phone = owner["phone"].asString(),
            namesUrl = owner["portraitUrl"].asString(),
            names = owner["nickname"].asString(),
            uid = owner["userId"].asInt()
        ),
        businessService = root["businessService"].asBusinessServiceList(),
        carRefresh = root["carRefresh"].asString(),
        adjustPrice = root["adjustPrice"].asString(),
        corpName = root["corpName"].asString(),
        sharePrize = root["sharePrize"].asBoolean(),
        companyIntro = root["companyIntro"].asString(),
        storeId = root["storeId"].asInt(),
        bindCorp = root["bindCorp"].asString(),
        corpStatus = root["corpStatus"].asString(),
        ksLive = root["ksLive"].asBoolean(),
        printPricetag = root["printPricetag"].asBoolean(),
        contacts = root["contacts"].asAnyList(),
        switchLang = root["switchLang"].asBoolean()
    )
}

/**
 * An already typed location passes through, and anything that is not a map gives a default
 * ShopLocation.
 */
private fun Any?.asShopLocation(): ShopLocation {
    if (this is ShopLocation) return this
    val source = asMap() ?: return ShopLocation()
    return ShopLocation(
        address = source["address"].asString(),
        province = source["province"].asString(),
        city = source["city"].asString(),
        location = source["location"].asShopLocationInfo()
    )
}

/**
 * Behaves the same as asShopLocation, one level deeper.
 */
private fun Any?.asShopLocationInfo(): ShopLocationInfo {
    if (this is ShopLocationInfo) return this
    val source = asMap() ?: return ShopLocationInfo()
    return ShopLocationInfo(
        address = source["address"].asString(),
        title = source["title"].asString(),
        location = source["location"].asShopLocationPoint()
    )
}

/**
 * A missing point gives default coordinates rather than null.
 */
private fun Any?.asShopLocationPoint(): ShopLocationPoint {
    if (this is ShopLocationPoint) return this
    val source = asMap() ?: return ShopLocationPoint()
    return ShopLocationPoint(
        lng = source["lng"].asDouble(),
        lat = source["lat"].asDouble()
    )
}

/**
 * Accepts a JSONArray, a List, or a String holding a JSON array. Elements that cannot become an
 * item are dropped, and an unparsable string gives an empty list.
 */
private fun Any?.asBusinessServiceList(): List<BusinessServiceItem> {
    return when (this) {
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asBusinessServiceItemOrNull() }
        is List<*> -> mapNotNull { it.asBusinessServiceItemOrNull() }
        is String -> runCatching { JSONArray(this).asBusinessServiceList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}
