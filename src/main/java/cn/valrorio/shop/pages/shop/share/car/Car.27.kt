package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.minishopSharedState
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceCarConfig
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarSourceShop
import cn.valrorio.shop.services.ShareCarSourceShopUinfo
import org.json.JSONObject

/**
 * Accepts either a ready ShareCarSourceCar or a loose map. Most display fields try several alias
 * keys in order, so payloads with differing key spellings fill the same field.
 */
private fun asShareCarSourceCar(value: Any?): ShareCarSourceCar {
    if (value is ShareCarSourceCar) {
        return value
    }

    val source = asMap(value)
    var configList = emptyList<String>()
    // The config may be a map, whose names are extracted and whose changkuangao is kept, or a
    // plain string list. configList is set here as a side effect because the final configList
    // argument reuses it.
    val resolvedConfig: ShareCarSourceCarConfig? = run {
        val configValue = source["config"]
        val raw = asMap(configValue)
        if (raw.isNotEmpty()) {
            configList = extractConfigNameList(raw)
            return@run ShareCarSourceCarConfig(
                list = configList,
                changkuangao = asString(raw["changkuangao"])
            )
        }
        // Only reached when config is not a non-empty map. A null config with an empty configList
        // makes the last argument fall back to extracting names from the whole source map.
        configList = asStringList(configValue)
        if (configList.isNotEmpty()) {
            return@run ShareCarSourceCarConfig(list = configList)
        }
        null
    }

    // For mileage, fadongji and biansuxiang, the explicit key is the first choice and the alias
    // chain is only the default. For carMotor, carGearbox and similar fields, the alias chain
    // alone decides.
    return ShareCarSourceCar(
        carImg = resolveCarImageList(source),
        sbId = asLong(source["sbId"], 0L),
        storeId = asLong(source["storeId"], 0L),
        carId = asString(source["carId"]),
        carType = asString(source["carType"], "私家车"),
        truckType = asString(source["truckType"]),
        billType = asString(source["billType"]),
        saleStatus = asString(source["saleStatus"], "库存"),
        carSystem = asString(source["carSystem"]),
        carSystemEn = pickFirstMeaningfulText(
            source,
            "carSystemEn",
            "carSystemEN",
            "carSystem_en",
            "carSystemEnglish",
            "englishCarSystem",
            "enCarSystem"
        ),
        shopPrice = asString(source["shopPrice"]),
        externalBiddingPrice = pickFirstMeaningfulText(
            source,
            "externalBiddingPrice",
            "externalPrice",
            "biddingPrice",
            "shopPrice",
            "hallPrice",
            "price"
        ),
        hallShopPrice = asString(source["hallShopPrice"]),
        hallPrice = asString(source["hallPrice"]),
        oldPrice = asString(source["oldPrice"]),
        oldHallPrice = asString(source["oldHallPrice"]),
        newCarPrice = pickFirstMeaningfulPriceText(
            source,
            "newCarPrice",
            "zhidaojia",
            "guidePrice",
            "zdj",
            "carTax",
            "oldPrice",
            "taxPrice",
            "newPrice"
        ),
        carTax = asString(source["carTax"]),
        zhidaojia = asString(source["zhidaojia"]),
        showNewprice = asBoolean(source["showNewprice"], false),
        showZdj = asBoolean(source["showZdj"], false),
        showDownPayment = asBoolean(source["showDownPayment"], false),
        firstPay = asString(source["firstPay"]),
        showMonthlyInstallment = asBoolean(source["showMonthlyInstallment"], false),
        monthMoney = asString(source["monthMoney"]),
        firstLicenceDate = pickFirstMeaningfulText(
            source,
            "firstLicenceDate",
            "firstLicenseDate",
            "licenceDate",
            "licenseDate",
            "shangpaiDate",
            "registrationDate"
        ),
        vehicleMileage = pickFirstMeaningfulText(
            source,
            "vehicleMileage",
            "mileage",
            "miles",
            "licheng",
            "vehicleMiles"
        ),
        mileage = asString(source["mileage"], pickFirstMeaningfulText(source, "vehicleMileage", "mileage", "miles", "licheng", "vehicleMiles")),
        carMotor = pickFirstMeaningfulText(source, "carMotor", "fadongji", "engine", "motor", "power"),
        fadongji = asString(source["fadongji"], pickFirstMeaningfulText(source, "carMotor", "fadongji", "engine", "motor", "power")),
        carGearbox = pickFirstMeaningfulText(source, "carGearbox", "biansuxiang", "gearbox", "transmission"),
        biansuxiang = asString(source["biansuxiang"], pickFirstMeaningfulText(source, "carGearbox", "biansuxiang", "gearbox", "transmission")),
        motorGearbox = pickFirstMeaningfulText(source, "motorGearbox", "motor_gearbox", "powerConfig", "powerConfiguration").ifBlank {
            // With no combined value, engine and gearbox are joined with "/". For example, "1.5T"
            // and "CVT" give "1.5T/CVT". When only one is present there is no slash, and when
            // neither is present the result is "".
            listOf(
                pickFirstMeaningfulText(source, "carMotor", "fadongji", "engine", "motor", "power"),
                pickFirstMeaningfulText(source, "carGearbox", "biansuxiang", "gearbox", "transmission")
            ).filter { it.isNotBlank() }.joinToString("/")
        },
        carColor = pickFirstMeaningfulText(source, "carColor", "color", "colorName", "outInColor", "waiguanneishi"),
        energyType = pickFirstMeaningfulText(source, "energyType", "nengyuanleixing", "fuel", "fuelType"),
        driveMode = pickFirstMeaningfulText(source, "driveMode", "qudongfangshi", "drivemode"),
        environmentalStandard = asString(source["environmentalStandard"]),
        huanbaobiaozhun = asString(source["huanbaobiaozhun"]),
        batteryLife = asString(source["batteryLife"]),
        compulsoryInsurance = asString(source["compulsoryInsurance"]),
        annualInspection = asString(source["annualInspection"]),
        carVIN = asString(source["carVIN"]),
        zuowei = asString(source["zuowei"]),
        carNum = asString(source["carNum"]),
        carInfoType = asString(source["carInfoType"]),
        shoufu = asBoolean(source["shoufu"], false),
        introduce = asString(source["introduce"]),
        location = asString(source["carLocation"], asString(source["location"])),
        changkuangao = asString(source["changkuangao"]),
        config = resolvedConfig,
        configList = configList.takeIf { it.isNotEmpty() } ?: extractConfigNameList(source)
    )
}

// The first key that yields an image list wins.
private fun resolveCarImageList(source: Map<String, Any?>): ImageList? {
    // Order sets priority, so carImg beats every alias.
    return listOf(
        source["carImg"],
        source["carImgList"],
        source["imgList"],
        source["imageList"],
        source["imageUrls"],
        source["images"],
        source["carImages"],
        source["carImage"],
        source["imageUrl"],
        source["cover"],
        source["coverUrl"],
        source["mpImageUrl"]
    ).firstNotNullOfOrNull { asImageList(it) }
}

/**
 * Gathers every candidate URL from top-level keys, then from nested car and bill maps, in that
 * order. The first occurrence keeps its position after dedupe.
 */
private fun extractRouteImageUrls(source: Map<String, Any?>): List<String> {
    val urls = mutableListOf<String>()
    listOf(
        "imgList",
        "imageUrls",
        "imageList",
        "carImgList",
        "images",
        "carImages",
        "carImage",
        "imageUrl",
        "cover",
        "coverUrl",
        "mpImageUrl"
    ).forEach { key ->
        addRouteImageUrls(urls, source[key])
    }
    listOf("car", "bill").forEach { key ->
        val nested = asMap(source[key])
        addRouteImageUrls(urls, nested["carImg"])
        // This can add the same URLs as the line above. filterUsableImageUrls removes those
        // duplicates.
        addRouteImageUrls(urls, resolveCarImageList(nested))
    }
    return filterUsableImageUrls(urls)
}

/**
 * A value that parses as an image list contributes its cover first, then its entries. Anything
 * else is read as a plain string list.
 */
private fun addRouteImageUrls(target: MutableList<String>, value: Any?) {
    val imageList = asImageList(value)
    if (imageList != null) {
        imageList.first.trim().takeIf { it.isNotBlank() }?.let { target.add(it) }
        imageList.list
            .map { it.url.trim() }
            .filter { it.isNotBlank() }
            .forEach { target.add(it) }
        return
    }
    asStringList(value).forEach { target.add(it) }
}

private fun mergeImageUrls(left: List<String>, right: List<String>): List<String> {
    return filterUsableImageUrls(left + right)
}

/**
 * Trims entries, drops blanks and alpha placeholders, and removes duplicates while keeping
 * first-seen order.
 */
private fun filterUsableImageUrls(urls: List<String>): List<String> {
    return urls.asSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() && !isAlphaPlaceholder(it) }
        .distinct()
        .toList()
}

/**
 * The contains check also catches the placeholder path when something such as a query string
 * follows it, which endsWith would miss.
 */
private fun isAlphaPlaceholder(value: String): Boolean {
    return value.contains("/static/icon/alpha.png") || value.endsWith("alpha.png")
}

private fun pickFirstMeaningfulText(source: Map<String, Any?>, vararg keys: String): String {
    for (key in keys) {
        val value = asString(source[key]).trim()
        if (isMeaningfulRouteText(value)) {
            return value
        }
    }
    return ""
}

/**
 * Like pickFirstMeaningfulText, but a zero price counts as missing so a later key can supply a
 * real one. Only the exact spellings "0", "0.0" and "0.00" are rejected.
 */
private fun pickFirstMeaningfulPriceText(source: Map<String, Any?>, vararg keys: String): String {
    for (key in keys) {
        val value = asString(source[key]).trim()
        if (isMeaningfulRouteText(value) && value != "0" && value != "0.0" && value != "0.00") {
            return value
        }
    }
    return ""
}

// Rejects blank text and common "no value" placeholders.
private fun isMeaningfulRouteText(value: String): Boolean {
    val text = value.trim()
    if (text.isBlank()) {
        return false
    }

    // The Latin placeholders are matched case-insensitively, so "NULL" and "None" are rejected
    // too. Dashes and the Chinese words are matched exactly.
    val lower = text.lowercase()
    return text != "-" &&
        text != "--" &&
        text != "暂无" &&
        text != "无" &&
        lower != "null" &&
        lower != "undefined" &&
        lower != "none" &&
        lower != "n/a"
}

/**
 * Each field comes from the shop map and otherwise from the shared current shop. Uinfo is read
 * from the nested shop.uinfo map.
 */
private fun asShareCarSourceShop(source: Map<String, Any?>): ShareCarSourceShop {
    val shopSource = asMap(source["shop"])
    val currentShop = minishopSharedState.shop
    val currentUinfo = asMap(shopSource["uinfo"])
    return ShareCarSourceShop(
        storeId = asLong(shopSource["storeId"], currentShop?.storeId ?: 0L),
        storeName = asString(shopSource["storeName"], currentShop?.storeName ?: ""),
        storePortrait = asString(shopSource["storePortrait"], currentShop?.storePortrait ?: ""),
        storeBg = asString(shopSource["storeBg"], currentShop?.storeBg ?: ""),
        storeNumber = asString(shopSource["storeNumber"], currentShop?.storeNumber ?: ""),
        dyLive = asBoolean(shopSource["dyLive"], currentShop?.dyLive ?: false),
        ksLive = asBoolean(shopSource["ksLive"], currentShop?.ksLive ?: false),
        uinfo = ShareCarSourceShopUinfo(
            portraitUrl = asString(currentUinfo["portraitUrl"], currentShop?.uinfo?.portraitUrl ?: ""),
            nickname = asString(currentUinfo["nickname"], currentShop?.uinfo?.nickname ?: ""),
            phone = asString(currentUinfo["phone"], currentShop?.uinfo?.phone ?: "")
        )
    )
}

/**
 * Non-blank or positive values from shop override the existing ones, and blank or zero values keep
 * them. dyLive and ksLive are always taken from shop, even when false.
 */
private fun ShareCarSourceShop.withCurrentShop(shop: Shop?): ShareCarSourceShop {
    if (shop == null) {
        return this
    }

    return ShareCarSourceShop(
        storeId = shop.storeId.takeIf { it > 0L } ?: storeId,
        storeName = shop.storeName.trim().ifBlank { storeName },
        storePortrait = shop.storePortrait.trim().ifBlank { storePortrait },
        storeBg = shop.storeBg.trim().ifBlank { storeBg },
        storeNumber = shop.storeNumber.trim().ifBlank { storeNumber },
        dyLive = shop.dyLive,
        ksLive = shop.ksLive,
        uinfo = ShareCarSourceShopUinfo(
            portraitUrl = shop.uinfo.portraitUrl.trim().ifBlank { uinfo.portraitUrl },
            nickname = shop.uinfo.nickname.trim().ifBlank { uinfo.nickname },
            phone = shop.uinfo.phone.trim().ifBlank { uinfo.phone }
        )
    )
}

/**
 * A bare string counts as a QR image only if it looks like one. Any other string, such as a page
 * route, yields an empty QR.
 */
private fun asShareCarSourceQr(value: Any?): ShareCarSourceQr {
    if (value is String) {
        val route = value.trim()
        if (route.isBlank()) {
            return ShareCarSourceQr()
        }
        val lowerRoute = route.lowercase()
        val looksLikeImage = lowerRoute.contains("qrcode") ||
            lowerRoute.endsWith(".png") ||
            lowerRoute.endsWith(".jpg") ||
            lowerRoute.endsWith(".jpeg") ||
            lowerRoute.endsWith(".webp") ||
            lowerRoute.endsWith(".gif")
        return if (looksLikeImage) {
            ShareCarSourceQr(qrcode = route, qrcode2 = route)
        } else {
            ShareCarSourceQr()
        }
    }

    val source = asMap(value)
    val qrcode = asString(source["qrcode"]).trim()
    // qrcode1 and qrcode2 both fall back to the trimmed qrcode. The result's qrcode field carries
    // qrcode1.
    val qrcode1 = asString(source["qrcode1"]).ifBlank { qrcode }
    return ShareCarSourceQr(
        qrcode = qrcode1,
        qrcode2 = asString(source["qrcode2"]).ifBlank { qrcode },
        href = asString(source["href"]),
        href2 = asString(source["href2"])
    )
}

private fun asShareCarSourceQrFromJson(json: String): ShareCarSourceQr? {
    val text = json.trim()
    if (text.isBlank()) {
        return null
    }

    // Malformed JSON gives null instead of throwing, the same as blank input.
    return runCatching {
        asShareCarSourceQr(JSONObject(text))
    }.getOrNull()
}
