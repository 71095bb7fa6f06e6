package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.common.models.minishopSharedState
import cn.valrorio.shop.R
import cn.valrorio.shop.services.BuildPosterItemsParams
import cn.valrorio.shop.services.BuildPricetagItemsParams
import cn.valrorio.shop.services.BuildVideoItemsParams
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.shareCarService
import org.json.JSONObject

private fun ShareCarMappedData.buildShareCarTemplateValueMap(customText: String): Map<String, String> {
    // Insertion order is kept, and a repeated key overwrites its value in place.
    val map = linkedMapOf<String, String>()
    val firstImage = imgList.firstOrNull().orEmpty()
    // Templates always get at least 20 image slots, even when fewer images exist.
    for (index in 0 until maxOf(20, imgList.size)) {
        // Slots past the end of imgList get "", so 3 images give slots 0-2 filled and 3-19 empty,
        // while 25 images give 25 slots.
        map.putValue("imgList[$index]", imgList.getOrNull(index).orEmpty().ifBlank { if (index == 0) firstImage else "" })
    }
    // At most 12 configs reach the template, and __configs_count__ tells it how many configs[i]
    // keys exist.
    val configCount = minOf(configs.size, 12)
    map.putValue("__configs_count__", configCount.toString())
    repeat(configCount) { index ->
        val config = configs[index]
        map.putValue("configs[$index].name", config.name)
        // A blank config name hides its icon with "none" while the slot still gets written.
        map.putValue("configs[$index].iconDisplay", if (config.name.isBlank()) "none" else "inline-block")
    }
    map.putValue("qr.url", qr.url)
    map.putValue("customText", customText)
    map.putValue("shop.storeName", shop.storeName)
    map.putValue("shop.storePortrait", shop.storePortrait)
    map.putValue("shop.uinfo.nickname", shop.uinfo.nickname)
    map.putValue("shop.uinfo.phone", shop.uinfo.phone)
    map.putValue("shop.uinfo.portraitUrl", shop.uinfo.portraitUrl)
    map.putValue("car.price", car.price)
    map.putValue("car.priceLabel", car.priceLabel)
    map.putValue("car.pinpai", car.pinpai)
    map.putValue("car.chexing", car.chexing)
    map.putValue("car.niankuan", car.niankuan)
    map.putValue("car.vin", car.vin)
    map.putValue("car.vin2", car.vin2)
    map.putValue("car.carNum", car.carNum)
    map.putValue("car.newPrice", car.newPrice)
    map.putValue("car.freePrice", car.freePrice)
    map.putValue("car.freePriceSlash", car.freePriceSlash)
    map.putValue("car.zhidaojiaPrice", car.zhidaojiaPrice)
    map.putValue("car.newPriceForTag", car.newPriceForTag)
    map.putValue("car.firstPay", car.firstPay)
    map.putValue("car.firstPayVal", car.firstPayVal)
    map.putValue("car.monthPay", car.monthPay)
    map.putValue("car.monthPayVal", car.monthPayVal)
    map.putValue("car.licenceDate", car.licenceDate)
    map.putValue("car.licenceDateNoSuffix", car.licenceDateNoSuffix)
    map.putValue("car.mileage", car.mileage)
    map.putValue("car.gearbox", car.gearbox)
    map.putValue("car.fadongji", car.fadongji)
    map.putValue("car.biansuxiang", car.biansuxiang)
    map.putValue("car.huanbaobiaozhun", car.huanbaobiaozhun)
    map.putValue("car.batteryLife", car.batteryLife)
    map.putValue("car.changkuangao", car.changkuangao)
    map.putValue("car.location", car.location)
    map.putValue("car.compulsoryInsurance", car.compulsoryInsurance)
    map.putValue("car.annualInspection", car.annualInspection)
    map.putValue("car.zuoweishu", car.zuoweishu)
    map.putValue("car.introduce", car.introduce)
    map.putValue("car.stages", car.firstPay)
    map.putValue("car.posterPriceShort", car.posterPriceShort)
    map.putValue("car.posterPriceValue", car.posterPriceValue)
    map.putValue("car.posterPriceLabel", car.posterPriceLabel)
    map.putValue("car.posterPricePlain", car.posterPricePlain)
    map.putValue("car.posterPriceNoDownPayment", car.posterPriceNoDownPayment)
    map.putValue("car.posterPriceBlank", car.posterPriceBlank)
    map.putValue("car.posterPriceUnit", car.posterPriceUnit)
    map.putValue("car.posterPriceWanOrBlank", car.posterPriceWanOrBlank)
    map.putValue("car.posterPriceWanYuanOrBlank", car.posterPriceWanYuanOrBlank)
    map.putValue("car.posterPriceWanYuanDotOrBlank", car.posterPriceWanYuanDotOrBlank)
    map.putValue("car.posterPriceShoufuValue", car.posterPriceShoufuValue)
    map.putValue("car.posterPriceShoufuUnit", car.posterPriceShoufuUnit)
    map.putValue("car.posterPriceShoufuDisplay", car.posterPriceShoufuDisplay)
    map.putValue("car.posterPriceWanDisplay", car.posterPriceWanDisplay)
    map.putValue("car.posterPriceYuanDisplay", car.posterPriceYuanDisplay)
    map.putValue("car.posterPriceTagText", car.posterPriceTagText)
    return map
}

private fun LinkedHashMap<String, String>.putValue(key: String, value: String) {
    put(key, value)
}

/**
 * Null and JSONObject.NULL both give "", strings are trimmed, and any other type also gives "".
 */
private fun Any?.asShareCarTemplateJson(): String = when (this) {
    null -> ""
    JSONObject.NULL -> ""
    is JSONObject -> toString()
    is Map<*, *> -> JSONObject(this).toString()
    is String -> trim()
    else -> ""
}

private fun Map<String, Any?>.toShareCarPageData(): ShareCarPageData {
    val payload = resolveShareCarPayload()
    val payloadMap = payload.asMap()
    val car = payload.asShareCarSourceCar()
    shareCarService.initPriceData(car)
    // Route image URLs are merged after the car's own, and withImg is the first of the merged
    // list.
    val imageUrls = car.extractImageUrls().mergeImageUrls(extractRouteImageUrls())
    val withImg = imageUrls.firstOrNull().orEmpty()
    val shop = asShareCarSourceShop()
    val shopQr = this["qrcode"].asShareCarSourceQr()
    // Only the key's presence matters here: a "qrcodeHall" key with a null value still replaces
    // the shop QR.
    val hallQr = if (containsKey("qrcodeHall")) this["qrcodeHall"].asShareCarSourceQr() else shopQr
    // Only a trimmed saleStatus of exactly "库存" sets laji, which puts the link tab first and also
    // feeds the intro text and poster selection.
    val laji = car.saleStatus.trim() == "库存"
    val baseRender = buildShareCarRenderData(car, imageUrls, shop, shopQr, false)
    // Only the pricetag render uses the hall QR and passes true; the base and pdf renders share
    // the shop QR.
    val pricetagRender = buildShareCarRenderData(car, imageUrls, shop, hallQr, true)
    val pdfRender = buildShareCarRenderData(car, imageUrls, shop, shopQr, false)
    // Records whether either spelling was sent, so an explicit false can be told apart from an
    // absent key.
    val languageKeysPresent = containsKey("shouLang") || containsKey("showLang")
    val templates = this["templates"].asPricetagCustomTemplates()
    val posters = shareCarService.buildPosterItems(
        BuildPosterItemsParams(
            imageUrls = baseRender.imgList,
            withImg = withImg,
            defaultAsset = 212
        )
    )
    val pricetags = shareCarService.buildPricetagItems(
        BuildPricetagItemsParams(
            imageUrls = pricetagRender.imgList,
            withImg = withImg,
            defaultAsset = 212,
            templates = templates
        )
    )
    val videos = shareCarService.buildVideoItems(
        BuildVideoItemsParams(
            imageUrls = pdfRender.imgList,
            withImg = withImg,
            defaultAsset = 212
        )
    )

    return ShareCarPageData(
        laji,
        if (laji) {
            listOf(
                ShareCarTab("link", "车辆链接"),
                ShareCarTab("poster", "车辆拼图"),
                ShareCarTab("pricetag", "价签展牌"),
                ShareCarTab("pdf", "车辆PDF"),
                ShareCarTab("video", "车辆视频")
            )
        } else {
            listOf(
                ShareCarTab("poster", "车辆拼图"),
                ShareCarTab("link", "车辆链接"),
                ShareCarTab("pricetag", "价签展牌"),
                ShareCarTab("pdf", "车辆PDF"),
                ShareCarTab("video", "车辆视频")
            )
        },
        payloadMap,
        this["name"].asString().trim().ifBlank {
            // A blank "name" falls back on shop.market, and when that is absent, on the shared
            // shop state.
            if (this["shop"].asMap()["market"].asBoolean(minishopSharedState.shop?.market == true)) "市场" else "微店"
        },
        car,
        shop,
        shopQr,
        hallQr,
        imageUrls,
        baseRender,
        pricetagRender,
        pdfRender,
        if (withImg.isBlank()) R.drawable.empty else withImg,
        car.buildCarText(),
        car.buildIntroduceText(0, shop, shopQr, laji),
        posters,
        pricetags,
        videos,
        templates,
        shareCarService.resolvePosterSelectedIndex(posters, 0, laji, false),
        this["shouLang"].asBoolean(this["showLang"].asBoolean()),
        languageKeysPresent
    )
}

// Returns the first nested entry that looks like a car, or the map itself when none does.
private fun Map<String, Any?>.resolveShareCarPayload(): Any? {
    // List order is priority: the first key whose value passes hasShareCarPayload wins, so "car"
    // beats "data" when both qualify.
    listOf("car", "bill", "sourceCar", "detail", "row", "item", "vehicle", "carInfo", "data").firstNotNullOfOrNull { key ->
        this[key].takeIf { it.hasShareCarPayload() }
    }?.let { return it }
    return this
}

/**
 * Any one identifier is enough, and numeric ids count only when positive.
 */
private fun Any?.hasShareCarPayload(): Boolean {
    if (this is ShareCarSourceCar) return true
    val map = asMap()
    return map["carSystem"].asString().isNotBlank() ||
        map["carId"].asString().isNotBlank() ||
        map["sbId"].asLong() > 0L ||
        map["billId"].asLong() > 0L
}
