package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.models.ImageItem
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarVideoPreviewItem
import org.json.JSONArray
import org.json.JSONObject

private fun ShareCarPosterPreviewItem.toPreviewJson(): JSONObject {
    return JSONObject().apply {
        put("id", id)
        put("templateType", templateType)
        put("templateIndex", templateIndex)
        put("designWidth", designWidth)
        put("designHeight", designHeight)
        put("templateData", templateData.toPreviewJsonValue())
        put("imageUrl", imageUrl)
        put("width", width)
        put("height", height)
        put("showShoufu", showShoufu)
        put("showConfig", showConfig)
        put("fuzzyIndex", fuzzyIndex)
        put("fuzzyQr", fuzzyQr)
    }
}

private fun ShareCarPricetagPreviewItem.toPreviewJson(): JSONObject {
    return JSONObject().apply {
        put("id", id)
        put("templateType", templateType)
        put("templateIndex", templateIndex)
        put("designWidth", designWidth)
        put("designHeight", designHeight)
        put("templateData", templateData.toPreviewJsonValue())
        put("imageUrl", imageUrl)
        put("width", width)
        put("height", height)
        put("fuzzyIndex", fuzzyIndex)
        put("fuzzyQr", fuzzyQr)
        put("showShoufu", showShoufu)
        put("showImg", showImg)
        put("showConfig", showConfig)
        put("showCustomText", showCustomText)
        put("customText", customText)
        // The selection arrays are added only when present, so a null leaves the key out entirely.
        imageSelections?.let { put("imageSelections", it.toImageSelectionJsonArray()) }
        configSelections?.let { put("configSelections", it.toConfigJsonArray()) }
    }
}

/**
 * Video items carry no templateType and none of the show or fuzzy flags of the poster and price
 * tag items.
 */
private fun ShareCarVideoPreviewItem.toPreviewJson(): JSONObject {
    return JSONObject().apply {
        put("id", id)
        put("templateIndex", templateIndex)
        put("designWidth", designWidth)
        put("designHeight", designHeight)
        put("templateData", templateData.toPreviewJsonValue())
        put("imageUrl", imageUrl)
        put("width", width)
        put("height", height)
    }
}

private fun ShareCarMappedData.toPreviewJson(): JSONObject {
    return JSONObject().apply {
        put("car", JSONObject().apply {
            put("vin", car.vin)
            put("vin2", car.vin2)
            put("vinText", car.vinText)
            put("pinpai", car.pinpai)
            put("chexing", car.chexing)
            put("niankuan", car.niankuan)
            // Blank parts are dropped before joining, so "A" and "" give "A" with no trailing
            // space.
            put("carSystem", listOf(car.pinpai, car.chexing).filter { it.isNotBlank() }.joinToString(" "))
            put("oldPrice", car.oldPrice)
            put("oldHallPrice", car.oldHallPrice)
            put("newPrice", car.newPrice)
            put("zhidaojiaPrice", car.zhidaojiaPrice)
            put("newPriceForTag", car.newPriceForTag)
            put("freePrice", car.freePrice)
            put("freePriceSlash", car.freePriceSlash)
            put("firstPay", car.firstPay)
            put("firstPayVal", car.firstPayVal)
            put("monthPay", car.monthPay)
            put("monthPayVal", car.monthPayVal)
            put("shoufu", car.shoufu)
            put("showNewprice", car.showNewprice)
            put("licenceDate", car.licenceDate)
            put("mileage", car.mileage)
            put("gearbox", car.gearbox)
            put("fadongji", car.fadongji)
            put("biansuxiang", car.biansuxiang)
            put("huanbaobiaozhun", car.huanbaobiaozhun)
            put("batteryLife", car.batteryLife)
            put("changkuangao", car.changkuangao)
            put("zuoweishu", car.zuoweishu)
            put("carNum", car.carNum)
            put("introduce", car.introduce)
            put("location", car.location)
            put("compulsoryInsurance", car.compulsoryInsurance)
            put("annualInspection", car.annualInspection)
            put("licenceDateNoSuffix", car.licenceDateNoSuffix)
            put("posterPriceShort", car.posterPriceShort)
            put("posterPriceValue", car.posterPriceValue)
            put("posterPriceLabel", car.posterPriceLabel)
            put("posterPricePlain", car.posterPricePlain)
            put("posterPriceNoDownPayment", car.posterPriceNoDownPayment)
            put("posterPriceBlank", car.posterPriceBlank)
            put("posterPriceUnit", car.posterPriceUnit)
            put("posterPriceWanOrBlank", car.posterPriceWanOrBlank)
            put("posterPriceTagText", car.posterPriceTagText)
            put("posterPriceWanYuanOrBlank", car.posterPriceWanYuanOrBlank)
            put("posterPriceWanYuanDotOrBlank", car.posterPriceWanYuanDotOrBlank)
            put("posterPriceShoufuValue", car.posterPriceShoufuValue)
            put("posterPriceShoufuUnit", car.posterPriceShoufuUnit)
            put("posterPriceShoufuDisplay", car.posterPriceShoufuDisplay)
            put("posterPriceWanDisplay", car.posterPriceWanDisplay)
            put("posterPriceYuanDisplay", car.posterPriceYuanDisplay)
            put("price", car.price)
            put("priceLabel", car.priceLabel)
            // "stages" repeats firstPay under a second key.
            put("stages", car.firstPay)
        })
        put("imgList", imgList.toStringJsonArray())
        put("qr", JSONObject().apply {
            put("url", qr.url)
            put("size", qr.size)
        })
        put("configs", JSONArray().apply {
            configs.forEach { item ->
                put(JSONObject().apply {
                    put("id", item.id)
                    put("name", item.name)
                })
            }
        })
        put("shop", JSONObject().apply {
            put("storeId", shop.storeId)
            put("storeName", shop.storeName)
            put("storePortrait", shop.storePortrait)
            put("storeBg", shop.storeBg)
            put("storeNumber", shop.storeNumber)
            put("uinfo", JSONObject().apply {
                put("phone", shop.uinfo.phone)
                put("portraitUrl", shop.uinfo.portraitUrl)
                put("nickname", shop.uinfo.nickname)
            })
        })
    }
}

private fun ShareCarSourceCar.toPreviewJson(): JSONObject {
    return JSONObject().apply {
        put("sbId", sbId)
        put("storeId", storeId)
        put("carId", carId)
        put("carType", carType)
        put("saleStatus", saleStatus)
        put("carSystem", carSystem)
        put("carSystemEn", carSystemEn)
        put("shopPrice", shopPrice)
        put("externalBiddingPrice", externalBiddingPrice)
        put("hallShopPrice", hallShopPrice)
        put("hallPrice", hallPrice)
        put("oldPrice", oldPrice)
        put("oldHallPrice", oldHallPrice)
        put("configList", configList.toStringJsonArray())
    }
}

/**
 * Route values replace detail values key by key, but only when they hold a value, so an empty
 * route field keeps the detail value. Both inputs stay unchanged; the result is a new map.
 */
private fun mergePdfRawCarPayload(
    detailPayload: Map<String, Any?>,
    routePayload: Map<String, Any?>
): Map<String, Any?> {
    return detailPayload.toMutableMap().apply {
        routePayload.forEach { (key, value) ->
            if (hasPdfPayloadValue(value)) {
                this[key] = value
            }
        }
    }
}

// Starts from the fallback payload, lets non-empty raw values override it,
// then fills dates, ids, locations, images and the car title.
private fun ShareCarSourceCar.toPdfSharePayload(
    rawCarPayload: Map<String, Any?>,
    resolvedStoreId: Long,
    languageCode: ShareLayoutLanguageCode
): Map<String, Any?> {
    // Precedence is fallback first, then any non-empty raw value on top.
    val basePayload = toPdfFallbackPayload(resolvedStoreId).toMutableMap()
    rawCarPayload.forEach { (key, value) ->
        if (hasPdfPayloadValue(value)) {
            basePayload[key] = value
        }
    }
    // The first non-blank of the raw "firstLicenceDate", the raw "firstLicenseDate" and this car's
    // own date wins. Both spellings are then written with that one value so readers of either key
    // agree.
    val firstLicenceDate = asString(basePayload["firstLicenceDate"]).trim().ifBlank {
        asString(basePayload["firstLicenseDate"]).trim()
    }.ifBlank {
        this.firstLicenceDate.trim()
    }
    basePayload["firstLicenceDate"] = firstLicenceDate
    basePayload["firstLicenseDate"] = firstLicenceDate
    // A raw id of 0 passes hasPdfPayloadValue and overrides the fallback, so a non-positive id is
    // replaced here when a positive one is known.
    if (asLong(basePayload["sbId"]) <= 0L && sbId > 0L) {
        basePayload["sbId"] = sbId
    }
    if (asLong(basePayload["storeId"]) <= 0L && resolvedStoreId > 0L) {
        basePayload["storeId"] = resolvedStoreId
    }
    // Provinces have no fallback. Both the sales city and the registered city fall back to this
    // car's single location.
    val salesProvince = asString(basePayload["province"]).trim()
    val salesCity = asString(basePayload["location"]).trim().ifBlank {
        location.trim()
    }
    val registeredProvince = asString(basePayload["carProvince"]).trim()
    val registeredCity = asString(basePayload["carLocation"]).trim().ifBlank {
        location.trim()
    }
    // "location" and "carLocation" are written at the end as formatted text, so the raw city
    // values must be read before that.
    basePayload["province"] = salesProvince
    basePayload["carProvince"] = registeredProvince
    // The first image is the raw "first", then this car's first image, then the url of its first
    // listed image, or empty.
    val fallbackImageFirst = asString(basePayload["carImg"].asMap()["first"]).trim().ifBlank {
        carImg?.first?.trim().orEmpty()
    }.ifBlank {
        carImg?.list?.firstOrNull()?.url.orEmpty()
    }
    // The raw list is kept whole when non-empty. Otherwise this car's images are converted to
    // plain maps with the same four keys.
    val fallbackImageList = basePayload["carImg"].asMap()["list"].asList().ifEmpty {
        (carImg?.list ?: emptyList<ImageItem>()).map { item ->
            mapOf(
                "sortIndex" to item.sortIndex,
                "type" to item.type,
                "url" to item.url,
                "remarks" to item.remarks
            )
        }
    }
    basePayload["carImg"] = mapOf(
        "first" to fallbackImageFirst,
        "list" to fallbackImageList
    )
    // English prefers the English title and falls back to the default one. Every other language
    // uses only the default title.
    val carTitle = if (languageCode == ShareLayoutLanguageCode.En) {
        carSystemEn.trim().ifBlank {
            carSystem.trim()
        }
    } else {
        carSystem.trim()
    }
    // A blank title leaves any existing "carSystem" in place, but "pinpai" and "chexing" below are
    // always overwritten from the split title, even when it is blank.
    if (carTitle.isNotBlank()) {
        basePayload["carSystem"] = carTitle
    }
    val (brand, model) = splitPdfCarSystemText(carTitle)
    basePayload["pinpai"] = brand
    basePayload["chexing"] = model
    basePayload["location"] = formatPdfLocation(
        province = salesProvince,
        city = salesCity,
    )
    basePayload["carLocation"] = formatPdfLocation(
        province = registeredProvince,
        city = registeredCity,
    )
    return basePayload
}

/**
 * Only null, JSON null, blank strings and empty objects, arrays, maps or collections count as
 * missing; zero, false and negative numbers count as present and will override earlier values.
 */
private fun hasPdfPayloadValue(value: Any?): Boolean {
    return when (value) {
        null, JSONObject.NULL -> false
        is String -> value.isNotBlank()
        is JSONObject -> value.length() > 0
        is JSONArray -> value.length() > 0
        is Map<*, *> -> value.isNotEmpty()
        is Collection<*> -> value.isNotEmpty()
        else -> true
    }
}
