package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.pages.shop.share.render.BuildTemplateCssPayload
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.pages.shop.share.render.buildTemplateCssData
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceShop
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the payload from the car alone. Some fields are written under two keys, and alias fields
 * fall back to their counterparts when blank.
 */
private fun ShareCarSourceCar.toPdfFallbackPayload(resolvedStoreId: Long): Map<String, Any?> {
    val imageListModel = carImg
    val imageItems = imageListModel?.list ?: emptyList<ImageItem>()
    // Uses the trimmed cover URL, else the first list item's URL, else an empty string.
    val first = carImg?.first?.trim().orEmpty().ifBlank { imageItems.firstOrNull()?.url.orEmpty() }

    return JSONObject().apply {
        put("sbId", sbId)
        // A non-positive storeId is replaced by the resolved one.
        put("storeId", storeId.takeIf { it > 0L } ?: resolvedStoreId)
        put("carId", carId)
        put("carType", carType)
        put("truckType", truckType)
        put("billType", billType)
        put("saleStatus", saleStatus)
        put("carSystem", carSystem)
        put("carSystemEn", carSystemEn)
        put("shopPrice", shopPrice)
        put("externalBiddingPrice", externalBiddingPrice)
        put("hallShopPrice", hallShopPrice)
        put("hallPrice", hallPrice)
        put("oldPrice", oldPrice)
        put("oldHallPrice", oldHallPrice)
        put("newCarPrice", newCarPrice)
        put("carTax", carTax)
        put("zhidaojia", zhidaojia)
        put("showNewprice", showNewprice)
        put("showZdj", showZdj)
        put("showDownPayment", showDownPayment)
        put("firstPay", firstPay)
        put("showMonthlyInstallment", showMonthlyInstallment)
        put("monthMoney", monthMoney)
        put("firstLicenceDate", firstLicenceDate)
        // Written under both spellings so readers of either key get the date.
        put("firstLicenseDate", firstLicenceDate)
        put("vehicleMileage", vehicleMileage)
        put("mileage", mileage.ifBlank { vehicleMileage })
        put("carMotor", carMotor)
        put("fadongji", fadongji.ifBlank { carMotor })
        put("carGearbox", carGearbox)
        put("biansuxiang", biansuxiang.ifBlank { carGearbox })
        put("motorGearbox", motorGearbox)
        put("carColor", carColor)
        put("energyType", energyType)
        put("driveMode", driveMode)
        put("environmentalStandard", environmentalStandard)
        put("huanbaobiaozhun", huanbaobiaozhun)
        put("batteryLife", batteryLife)
        put("compulsoryInsurance", compulsoryInsurance)
        put("annualInspection", annualInspection)
        put("carVIN", carVIN)
        put("zuowei", zuowei)
        put("carNum", carNum)
        put("carInfoType", carInfoType)
        put("shoufu", shoufu)
        put("introduce", introduce)
        put("location", location)
        put("carLocation", location)
        put("changkuangao", changkuangao)
        put("configList", configList.toStringJsonArray())
        put("config", JSONObject().apply {
            // Uses the top-level changkuangao when config is null or its value is blank.
            put("changkuangao", config?.changkuangao?.ifBlank { changkuangao } ?: changkuangao)
            // A null or empty config list falls back to configList.
            put("list", (config?.list ?: emptyList()).ifEmpty { configList }.toStringJsonArray())
        })
        put("carImg", JSONObject().apply {
            put("first", first)
            put("list", JSONArray().apply {
                imageItems.forEach { item ->
                    put(JSONObject().apply {
                        put("sortIndex", item.sortIndex)
                        put("type", item.type)
                        put("url", item.url)
                        put("remarks", item.remarks)
                    })
                }
            })
        })
    }.asMap()
}

// Splits the text before the first token containing "款" from the rest.
private fun splitPdfCarSystemText(sourceText: String): Pair<String, String> {
    val clean = sourceText.trim()
    if (clean.isBlank()) return "" to ""
    // Splitting on whitespace runs means the rejoined parts use single spaces, whatever spacing
    // the source had.
    val tokens = clean.split(Regex("\\s+")).filter { it.isNotBlank() }
    if (tokens.isEmpty()) return "" to ""
    val firstPayIndex = tokens.indexOfFirst { it.contains("款") }
    // An index of -1 (no token has 款) or 0 (the first token has it) puts the whole trimmed text in
    // the second part. For example, "宝马 3系 2020款 320Li" gives ("宝马 3系", "2020款 320Li").
    if (firstPayIndex <= 0) return "" to clean
    return tokens.take(firstPayIndex).joinToString(" ").trim() to
        tokens.drop(firstPayIndex).joinToString(" ").trim()
}

private fun formatPdfLocation(province: String, city: String): String {
    val cleanCity = city.trim()
    val cleanProvince = province.trim()
    // A blank city yields an empty string even when a province is given.
    if (cleanCity.isBlank()) return ""
    // These cities are shown without a province prefix.
    val directCities = setOf("北京", "重庆", "天津", "上海", "香港", "澳门", "台湾")
    if (cleanCity in directCities) return cleanCity
    // Lengths count UTF-16 chars, one per Chinese character. For example, "黑龙江省" (4) plus "齐齐哈尔市"
    // (5) is 9, over 7, so the result is "黑龙江省 齐齐哈...".
    return if (cleanProvince.length + cleanCity.length > 7) {
        val shortCity = if (cleanCity.length > 3) "${cleanCity.take(3)}..." else cleanCity
        if (cleanProvince.isBlank()) shortCity else "$cleanProvince $shortCity"
    } else {
        if (cleanProvince.isBlank()) cleanCity else "$cleanProvince $cleanCity"
    }
}

private fun ShareCarSourceShop.toPreviewJson(): JSONObject {
    return JSONObject().apply {
        put("storeId", storeId)
        put("storeName", storeName)
        put("storePortrait", storePortrait)
        put("storeBg", storeBg)
        put("storeNumber", storeNumber)
        put("uinfo", JSONObject().apply {
            put("phone", uinfo.phone)
            put("portraitUrl", uinfo.portraitUrl)
            put("nickname", uinfo.nickname)
        })
    }
}

private fun List<String>.toStringJsonArray(): JSONArray {
    return JSONArray().also { array ->
        forEach { array.put(it) }
    }
}

private fun List<ShareCarImageSelection>.toImageSelectionJsonArray(): JSONArray {
    return JSONArray().also { array ->
        forEach { item ->
            array.put(JSONObject().apply {
                put("url", item.url)
                put("selected", item.selected)
                put("index", item.index)
                put("sortIndex", item.sortIndex)
            })
        }
    }
}

private fun List<ShareCarConfigSelection>.toConfigJsonArray(): JSONArray {
    return JSONArray().also { array ->
        forEach { item ->
            array.put(JSONObject().apply {
                put("name", item.name)
                put("toggle", item.toggle)
            })
        }
    }
}

/**
 * A null template maps to JSONObject.NULL so callers can store an explicit JSON null.
 */
private fun PosterPresetTemplateData?.toPreviewJsonValue(): Any {
    if (this == null) return JSONObject.NULL
    return JSONObject().apply {
        size?.let { posterSize ->
            put("size", JSONObject().apply {
                put("width", posterSize.width)
                put("height", posterSize.height)
            })
        }
        // Written after size, so a "size" entry in values replaces the one built above.
        values.forEach { (key, value) ->
            put(key, value.toJsonValue())
        }
    }
}

/**
 * Converts recursively. Entries with null map keys are dropped, and unsupported types become their
 * toString text.
 */
private fun Any?.toJsonValue(): Any {
    return when (this) {
        null -> JSONObject.NULL
        JSONObject.NULL -> JSONObject.NULL
        is JSONObject, is JSONArray, is String, is Number, is Boolean -> this
        is Map<*, *> -> JSONObject().apply {
            forEach { (key, mapValue) ->
                key?.let { put(it.toString(), mapValue.toJsonValue()) }
            }
        }
        is List<*> -> JSONArray().also { array ->
            forEach { array.put(it.toJsonValue()) }
        }
        else -> toString()
    }
}

/**
 * Turns the callback API into a suspend call. Whichever callback fires first sets the result, and
 * any later completion is ignored by CompletableDeferred.
 */
private suspend fun saveShareCarImageToAlbumAwait(path: String): Boolean {
    val completion = CompletableDeferred<Boolean>()
    Uni.saveImageToPhotosAlbum(
        path = path,
        onSuccess = { completion.complete(true) },
        onFailure = { completion.complete(false) }
    )
    // Suspends until one of the callbacks fires, so a callback that never fires leaves the caller
    // suspended.
    return completion.await()
}

private fun ShareCarPosterPreviewItem.buildShareCarDownloadCssData(
    renderData: ShareCarMappedData,
    mode: String = "poster"
): PosterCssData {
    val elementJson = (templateData?.values?.get("poster")).asShareCarTemplateJson()
    // A non-positive size falls back to 750 wide, and 1060 high for pricetag mode or 1334
    // otherwise.
    val designWidth = designWidth.takeIf { it > 0 } ?: 750
    val designHeight = designHeight.takeIf { it > 0 } ?: if (mode == "pricetag") 1060 else 1334
    // A blank imageUrl falls back to the first mapped image, or an empty string if there is none.
    val previewImage = imageUrl.takeIf { it.isNotBlank() } ?: renderData.imgList.firstOrNull().orEmpty()
    // Preview and download flags are set only in poster mode.
    return buildTemplateCssData(
        BuildTemplateCssPayload(
            elementJson = elementJson,
            designWidth = designWidth,
            designHeight = designHeight,
            previewImage = previewImage,
            variables = renderData.buildShareCarTemplateValueMap(),
            showQr = false,
            isPreview = mode == "poster",
            isDownload = mode == "poster"
        )
    )
}

private fun ShareCarPricetagPreviewItem.buildShareCarDownloadCssData(
    renderData: ShareCarMappedData
): PosterCssData {
    val elementJson = (templateData?.values?.get("poster")).asShareCarTemplateJson()
    val designWidth = designWidth.takeIf { it > 0 } ?: 750
    val designHeight = designHeight.takeIf { it > 0 } ?: 1060
    val previewImage = imageUrl.takeIf { it.isNotBlank() } ?: renderData.imgList.firstOrNull().orEmpty()
    // The QR code is shown only when some config entry has a blank name.
    return buildTemplateCssData(
        BuildTemplateCssPayload(
            elementJson = elementJson,
            designWidth = designWidth,
            designHeight = designHeight,
            previewImage = previewImage,
            variables = renderData.buildShareCarTemplateValueMap(customText = customText),
            showQr = renderData.configs.any { it.name.isBlank() }
        )
    )
}
