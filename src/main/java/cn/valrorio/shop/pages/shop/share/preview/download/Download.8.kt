package cn.valrorio.shop.pages.shop.share.preview.download

import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceCarConfig
import cn.valrorio.shop.services.ShareCarSourceShop
import cn.valrorio.shop.services.ShareCarSourceShopUinfo
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject

// fuzzyQr is either a direct URL/path or a JSON object holding qrcode, qrcode1 and qrcode2 variants.
private fun PreviewDownloadTemplateItem.resolveQrUrl(
    data: ShareCarMappedData,
    mode: String
): String {
    val defaultQr = data.qr.url
    val fuzzy = fuzzyQr.trim()
    // A fuzzyIndex of 0 means the template follows the preset, so the mapped QR is used even when
    // fuzzyQr is set. A blank fuzzyQr also falls back to it.
    if (fuzzyIndex == FUZZY_INDEX_FOLLOW_PRESET || fuzzy.isBlank()) return defaultQr
    // Absolute http(s) URLs and root-relative paths are returned as they are, before any JSON
    // parsing is tried.
    if (fuzzy.startsWith("http://") || fuzzy.startsWith("https://") || fuzzy.startsWith("/")) return fuzzy

    // A string that is neither a URL nor a valid JSON object falls back to the mapped QR.
    val fuzzyJson = runCatching { JSONObject(fuzzy) }.getOrNull() ?: return defaultQr
    val qrcode =
        fuzzyJson.optString("qrcode", "").trim()
    val qrcode1 = fuzzyJson.optString("qrcode1", "").trim()
    val qrcode2 = fuzzyJson.optString("qrcode2", "").trim()

    // Sold-car posters prefer qrcode2, then qrcode, then qrcode1. Every other case prefers
    // qrcode1, then qrcode, then qrcode2. The mapped QR is the last resort in both orders.
    return if (mode == "poster" && isSoldPosterTemplate()) {
        qrcode2.ifBlank { qrcode.ifBlank { qrcode1.ifBlank { defaultQr } } }
    } else {
        qrcode1.ifBlank { qrcode.ifBlank { qrcode2.ifBlank { defaultQr } } }
    }
}

private fun PreviewDownloadTemplateItem.isSoldPosterTemplate(): Boolean {
    val templateType = templateType.trim()
    return templateType == "已售图" || templateType.contains("已售")
}

private fun PreviewDownloadTemplateItem.shouldHideToggleIcon(
    data: ShareCarMappedData
): Boolean {
    return data.configs.any { it.name.isBlank() }
}

private fun PreviewDownloadTemplateItem.previewWidth(): Int {
    // Worked example: a 750x1334 design gives a ratio of about 0.562, and 220 * 0.562 truncates to
    // 123. A zero or negative height uses 0.62 instead, which gives 136.
    val ratio = if (designHeight > 0) {
        designWidth.toFloat() / designHeight.toFloat()
    } else {
        0.62f
    }
    // The result is clamped to 80..340, so extreme aspect ratios cannot produce a tiny or
    // oversized preview.
    return (PREVIEW_HEIGHT_DP * ratio).toInt().coerceIn(80, 340)
}

private suspend fun saveImageToAlbumAwait(imageUrl: String): Boolean {
    // This suspends until one of the two callbacks completes the deferred. If neither callback
    // ever fires, the await never returns.
    val deferred = CompletableDeferred<Boolean>()
    Uni.saveImageToPhotosAlbum(
        imageUrl,
        { deferred.complete(true) },
        { deferred.complete(false) }
    )
    return deferred.await()
}

private fun JSONObject?.toTemplateItem(defaultDesignHeight: Int): PreviewDownloadTemplateItem? {
    if (this == null) return null
    val item = this

    // A missing, zero or negative designWidth becomes 750. designHeight falls back to the caller's
    // default in the same way.
    val designWidth = item.optValue("designWidth").asInt(POSTER_DESIGN_WIDTH).takeIf { it > 0 }
        ?: POSTER_DESIGN_WIDTH
    val designHeight = item.optValue("designHeight").asInt(defaultDesignHeight).takeIf { it > 0 }
        ?: defaultDesignHeight
    // This width is used only when the item's own width is missing or not positive. The item's
    // height falls back to 220 by the same rule.
    val previewFallbackWidth = calculatePreviewWidth(designWidth, designHeight, PREVIEW_HEIGHT_DP, PREVIEW_HEIGHT_DP)
    return PreviewDownloadTemplateItem(
        id = item.optValue("id").asInt(),
        templateType = item.optValue("templateType").asString(),
        templateIndex = item.optValue("templateIndex").asInt(),
        designWidth = designWidth,
        designHeight = designHeight,
        templateData = item.optValue("templateData").asJsonObject().toPosterPresetTemplateData(),
        imageUrl = item.optValue("imageUrl").asString(),
        width = item.optValue("width").asInt(previewFallbackWidth).takeIf { it > 0 }
            ?: previewFallbackWidth,
        height = item.optValue("height").asInt(PREVIEW_HEIGHT_DP).takeIf { it > 0 }
            ?: PREVIEW_HEIGHT_DP,
        showShoufu = item.optValue("showShoufu").asBoolean(),
        showConfig = item.optValue("showConfig").asBoolean(),
        showImg = item.optValue("showImg").asBoolean(),
        showCustomText = item.optValue("showCustomText").asBoolean(),
        customText = item.optValue("customText").asString(),
        fuzzyIndex = item.optValue("fuzzyIndex").asInt(),
        fuzzyQr = item.optValue("fuzzyQr").asString()
    )
}

private fun calculatePreviewWidth(designWidth: Int, designHeight: Int, previewHeight: Int, fallback: Int): Int {
    if (designWidth <= 0 || designHeight <= 0 || previewHeight <= 0) return fallback
    // Integer division truncates the result: 750 * 220 / 1334 = 123. The result has a floor of 80
    // but, unlike previewWidth, no upper bound.
    return (designWidth * previewHeight / designHeight).coerceAtLeast(80)
}

private fun JSONObject?.toPosterPresetTemplateData(): PosterPresetTemplateData? {
    if (this == null) return null
    val size = optValue("size").asJsonObject()?.let { sizeJson ->
        PosterTemplateSize(
            width = sizeJson.optValue("width").asInt(),
            height = sizeJson.optValue("height").asInt()
        )
    }
    // "size" is left out here because it is parsed into PosterTemplateSize above. Every other key
    // is kept with its value normalized.
    val other = keys().asSequence()
        .filter { key -> key != "size" }
        .associateWith { key -> optValue(key).normalizeJsonValue() }

    return PosterPresetTemplateData(
        size = size,
        other = other
    )
}

private fun JSONObject.toShareSourceCar(): ShareCarSourceCar {
    val json = this
    // When the top-level configList is empty or absent, the list nested under config.list is used.
    // The same list fills both config and configList.
    val configList = json.optValue("configList").asJsonArray().toStringList().ifEmpty {
        json.optValue("config").asJsonObject()?.optValue("list").asJsonArray().toStringList()
    }
    // Several fields read one key and fall back to another: sbId to billId, carSystemEn to
    // carSystemEN, and carLocation reads "location" first. firstLicenseDate prefers the
    // "firstLicenceDate" spelling and uses "firstLicenseDate" when that is blank.
    return ShareCarSourceCar(
        carImg = json.optValue("carImg").asJsonObject().toImageList(),
        sbId = json.optValue("sbId").asLong(json.optValue("billId").asLong()),
        storeId = json.optValue("storeId").asLong(),
        carId = json.optValue("carId").asString(),
        carType = json.optValue("carType").asString(),
        truckType = json.optValue("truckType").asString(),
        billType = json.optValue("billType").asString(),
        saleStatus = json.optValue("saleStatus").asString(),
        carSystem = json.optValue("carSystem").asString(),
        carSystemEn = json.optValue("carSystemEn").asString(json.optValue("carSystemEN").asString()),
        shopPrice = json.optValue("shopPrice").asString(),
        externalBiddingPrice = json.optValue("externalBiddingPrice").asString(),
        hallShopPrice = json.optValue("hallShopPrice").asString(),
        hallPrice = json.optValue("hallPrice").asString(),
        oldPrice = json.optValue("oldPrice").asString(),
        oldHallPrice = json.optValue("oldHallPrice").asString(),
        newCarPrice = json.optValue("newCarPrice").asString(),
        carTax = json.optValue("carTax").asString(),
        zhidaojia = json.optValue("zhidaojia").asString(),
        showNewprice = json.optValue("showNewprice").asBoolean(),
        showZdj = json.optValue("showZdj").asBoolean(),
        showDownPayment = json.optValue("showDownPayment").asBoolean(),
        firstPay = json.optValue("firstPay").asString(),
        showMonthlyInstallment = json.optValue("showMonthlyInstallment").asBoolean(),
        monthMoney = json.optValue("monthMoney").asString(),
        firstLicenseDate = json.optValue("firstLicenceDate").asString()
            .ifBlank { json.optValue("firstLicenseDate").asString() },
        vehicleMileage = json.optValue("vehicleMileage").asString(),
        mileage = json.optValue("mileage").asString(json.optValue("vehicleMileage").asString()),
        carMotor = json.optValue("carMotor").asString(),
        fadongji = json.optValue("fadongji").asString(json.optValue("carMotor").asString()),
        carGearbox = json.optValue("carGearbox").asString(),
        biansuxiang = json.optValue("biansuxiang").asString(json.optValue("carGearbox").asString()),
        motorGearbox = json.optValue("motorGearbox").asString(),
        environmentalStandard = json.optValue("environmentalStandard").asString(),
        huanbaobiaozhun = json.optValue("huanbaobiaozhun")
            .asString(json.optValue("environmentalStandard").asString()),
        batteryLife = json.optValue("batteryLife").asString(),
        compulsoryInsurance = json.optValue("compulsoryInsurance").asString(),
        annualInspection = json.optValue("annualInspection").asString(),
        carVIN = json.optValue("carVIN").asString(),
        zuowei = json.optValue("zuowei").asString(),
        carNum = json.optValue("carNum").asString(),
        carInfoType = json.optValue("carInfoType").asString(),
        shoufu = json.optValue("shoufu").asBoolean(),
        introduce = json.optValue("introduce").asString(),
        carLocation = json.optValue("location").asString(json.optValue("carLocation").asString()),
        changkuangao = json.optValue("changkuangao").asString(),
        config = ShareCarSourceCarConfig(
            list = configList
        ),
        configList = configList
    )
}

private fun JSONObject?.toShareSourceShop(): ShareCarSourceShop {
    // A null shop JSON yields a default ShareCarSourceShop instead of null.
    val json = this ?: return ShareCarSourceShop()
    val uinfo = json.optValue("uinfo").asJsonObject()
    return ShareCarSourceShop(
        storeId = json.optValue("storeId").asLong(),
        storeName = json.optValue("storeName").asString(),
        storePortrait = json.optValue("storePortrait").asString(),
        storeBg = json.optValue("storeBg").asString(),
        storeNumber = json.optValue("storeNumber").asString(),
        uinfo = ShareCarSourceShopUinfo(
            portraitUrl = uinfo?.optValue("portraitUrl").asString(),
            nickname = uinfo?.optValue("nickname").asString(),
            phone = uinfo?.optValue("phone").asString()
        )
    )
}

private fun JSONObject?.toImageList(): ImageList? {
    val json = this ?: return null
    return ImageList(
        list = json.optValue("list").asJsonArray().toJsonObjectList().map { item ->
            ImageItem(
                sortIndex = item.optValue("sortIndex").asInt(),
                type = item.optValue("type").asInt(),
                url = item.optValue("url").asString().normalizeDownloadImageUrl(),
                remarks = item.optValue("remarks").asString()
            )
        },
        first = json.optValue("first").asString().normalizeDownloadImageUrl()
    )
}

private fun JSONArray?.toImageSelections(): List<ShareCarImageSelection> {
    return toJsonObjectList().mapNotNull { item ->
        val url = item.optValue("url").asString().normalizeDownloadImageUrl()
        // Images whose URL is blank after normalization are dropped, so the result can be shorter
        // than the input array.
        if (url.isBlank()) return@mapNotNull null
        ShareCarImageSelection(
            url = url,
            selected = item.optValue("selected").asBoolean(),
            index = item.optValue("index").asInt(),
            sortIndex = item.optValue("sortIndex").asInt()
        )
    }
}

private fun JSONArray?.toConfigSelections(): List<ShareCarConfigSelection> {
    return toJsonObjectList().mapNotNull { item ->
        val name = item.optValue("name").asString().trim()
        // Configs with blank trimmed names are dropped. Toggle passes true as its fallback.
        if (name.isBlank()) return@mapNotNull null
        ShareCarConfigSelection(
            name = name,
            toggle = item.optValue("toggle").asBoolean(true)
        )
    }
}

private const val POSTER_DESIGN_WIDTH = 750
private const val PREVIEW_HEIGHT_DP = 220
/**
 * This is the fuzzyIndex value that makes resolveQrUrl ignore fuzzyQr.
 */
private const val FUZZY_INDEX_FOLLOW_PRESET = 0
