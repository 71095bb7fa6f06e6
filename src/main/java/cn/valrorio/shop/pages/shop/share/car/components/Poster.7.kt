package cn.valrorio.shop.pages.shop.share.car.components

import cn.valrorio.shop.pages.shop.share.render.BuildTemplateCssPayload
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.pages.shop.share.render.buildTemplateCssData
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem

// Builds the CSS data and the template value map for the share-car poster,
// and derives the displayed price texts.

private fun buildPosterCssData(
    item: ShareCarPosterPreviewItem,
    renderData: ShareCarMappedData,
): PosterCssData {
    // The "poster" entry may be missing; the shared builder gets whatever asPosterTemplateJson
    // makes of null.
    val poster = asPosterTemplateJson(item.templateData?.values?.get("poster"))
    // Design sizes of zero or below fall back to 750 x 1334.
    val layoutWidth = item.designWidth.takeIf { it > 0 } ?: 750
    val layoutHeight = item.designHeight.takeIf { it > 0 } ?: 1334
    val backgroundImage = posterItemImageUrl(item, renderData)
    val templateValues = buildPosterTemplateValueMap(item, renderData)

    return buildTemplateCssData(
        BuildTemplateCssPayload(
            poster = poster,
            layoutWidth = layoutWidth,
            layoutHeight = layoutHeight,
            backgroundImage = backgroundImage,
            templateValues = templateValues,
            includeCss = false,
            includeTemplateJson = true,
            includeTemplateValues = true,
        )
    )
}

/**
 * The insertion order of linkedMapOf is the order below. A repeated key overwrites the earlier
 * value.
 */
private fun buildPosterTemplateValueMap(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): Map<String, String> {
    val values = linkedMapOf<String, String>()

    fun put(key: String, value: String) {
        values[key] = value
    }

    val backgroundImage = posterItemImageUrl(item, data)
    // At least 20 image slots are always written, so imgList[0] to imgList[19] always have a
    // value. Slots past the real list are "".
    val imgListTemplateCount = maxOf(20, data.imgList.size)
    repeat(imgListTemplateCount) { index ->
        val rawUrl = data.imgList.getOrNull(index).orEmpty()
        val templateUrl = rawUrl.ifBlank {
            // Only slot 0 falls back to the poster image when blank. Other blank slots stay "".
            if (index == 0) backgroundImage else ""
        }
        put("imgList[$index]", templateUrl)
    }

    // At most 12 configs are written. __configs_count__ gives how many configs[i] keys exist.
    val configsTemplateCount = data.configs.size.coerceAtMost(12)
    put("__configs_count__", configsTemplateCount.toString())
    repeat(configsTemplateCount) { index ->
        val name = data.configs[index].name
        put("configs[$index].name", name)
        put("configs[$index].iconDisplay", if (name.isNotBlank()) "inline-block" else "none")
    }

    put("qr.url", resolvePosterQrUrl(item, data))
    put("customText", "")

    put("shop.storeName", data.shop.storeName)
    put("shop.storePortrait", data.shop.storePortrait)
    put("shop.uinfo.nickname", data.shop.uinfo.nickname)
    put("shop.uinfo.phone", data.shop.uinfo.phone)
    put("shop.uinfo.portraitUrl", data.shop.uinfo.portraitUrl)

    put("car.price", posterPriceRaw(item, data))
    put("car.pinpai", data.car.pinpai)
    put("car.chexing", data.car.chexing)
    put("car.niankuan", data.car.niankuan)
    put("car.vin", data.car.vin)
    put("car.vin2", data.car.vin2)
    put("car.carNum", data.car.carNum)
    put("car.newPrice", data.car.newPrice)
    put("car.freePrice", data.car.freePrice)
    put("car.freePriceSlash", data.car.freePriceSlash)
    put("car.zhidaojiaPrice", data.car.zhidaojiaPrice)
    put("car.newPriceForTag", data.car.newPriceForTag)
    put("car.firstPay", data.car.firstPay)
    put("car.firstPayVal", data.car.firstPayVal)
    put("car.monthPay", data.car.monthPay)
    put("car.monthPayVal", data.car.monthPayVal)
    put("car.licenceDate", data.car.licenceDate)
    put("car.licenceDateNoSuffix", data.car.licenceDateNoSuffix)
    put("car.mileage", data.car.mileage)
    put("car.gearbox", data.car.gearbox)
    put("car.fadongji", data.car.fadongji)
    put("car.biansuxiang", data.car.biansuxiang)
    put("car.huanbaobiaozhun", data.car.huanbaobiaozhun)
    put("car.batteryLife", data.car.batteryLife)
    put("car.changkuangao", data.car.changkuangao)
    put("car.location", data.car.location)
    put("car.compulsoryInsurance", data.car.compulsoryInsurance)
    put("car.annualInspection", data.car.annualInspection)
    put("car.zuoweishu", data.car.zuoweishu)
    put("car.introduce", data.car.introduce)
    // car.stages holds the same value as car.firstPay.
    put("car.stages", data.car.firstPay)
    put("car.posterPriceShort", posterPriceShort(item, data))
    put("car.posterPriceValue", posterPriceValue(item, data))
    put("car.posterPriceLabel", posterPriceLabel(item, data))
    // Down-payment mode does not check price validity, so this label can show while the price
    // texts are blank.
    put("car.priceLabel", if (isDownPaymentMode(item, data)) "首付：" else "售价：")
    put("car.posterPricePlain", posterPricePlain(item, data))
    put("car.posterPriceNoDownPayment", posterPriceNoDownPayment(item, data))
    put("car.posterPriceBlank", posterPriceBlank(item, data))
    put("car.posterPriceUnit", posterPriceUnit(item, data))
    put("car.posterPriceWanOrBlank", posterPriceWanOrBlank(item, data))
    put("car.posterPriceWanYuanOrBlank", posterPriceWanYuanOrBlank(item, data))
    put("car.posterPriceWanYuanDotOrBlank", posterPriceWanYuanDotOrBlank(item, data))
    put("car.posterPriceShoufuValue", posterPriceShoufuValue(item, data))
    put("car.posterPriceShoufuUnit", posterPriceShoufuUnit(item, data))
    put("car.posterPriceShoufuDisplay", if (isDownPaymentMode(item, data)) "inline-block" else "none")
    put("car.posterPriceWanDisplay", if (isPosterPriceValid(item, data)) "inline-block" else "none")
    put("car.posterPriceYuanDisplay", if (isPosterPriceValid(item, data) && !isDownPaymentMode(item, data)) "inline-block" else "none")
    // Down-payment mode comes first. With fuzzyIndex 4, a non-blank firstPayVal and no valid raw
    // price, this gives "首付" while the value texts are empty.
    put("car.posterPriceTagText", when {
        isDownPaymentMode(item, data) -> "首付"
        isPosterPriceValid(item, data) -> "售价"
        else -> "面议"
    })

    return values
}

/**
 * Preference order: the item's own image, then the first usable imgList entry, then "".
 */
private fun posterItemImageUrl(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    (item.imageUrl.takeIf { isUsablePosterImage(it) }
        ?: data.imgList.firstOrNull { isUsablePosterImage(it) }
        ?: "")

private fun posterPriceRaw(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String {
    // oldPrice wins when non-blank after trimming; otherwise the trimmed price is used.
    val oldPrice = data.car.oldPrice.trim().ifBlank { data.car.price.trim() }
    return fuzzyPosterPrice(oldPrice, item.fuzzyIndex)
}

// Masks price digits with 'x' according to fuzzyIndex; unknown modes yield "-1".
private fun fuzzyPosterPrice(source: String, fuzzyIndex: Int): String {
    // An empty price stays empty, so isPosterPriceValid treats it as invalid.
    if (source.isEmpty()) return source
    // "0" and "-1" pass through unmasked. fuzzyIndex 0 or below, or 4, also leaves the price as
    // is.
    if (source == "0" || source == "-1" || fuzzyIndex <= 0 || fuzzyIndex == 4) return source

    fun replaceWithX(value: String): String = value.map { 'x' }.joinToString("")

    return if (fuzzyIndex == 1) {
        // Mode 1 masks the decimals, e.g. "12.58" -> "12.xx". A whole number gains a masked
        // decimal: "12" -> "12.x".
        if (!source.contains(".")) return "$source.x"
        val parts = source.split(".")
        val right = parts.getOrNull(1).orEmpty()
        "${parts.firstOrNull().orEmpty()}.${replaceWithX(right)}"
    } else if (fuzzyIndex == 2) {
        // Mode 2 masks the last integer digit, e.g. "12" -> "1x" and "12.58" -> "1x.58".
        if (!source.contains(".")) return source.dropLast(1) + "x"
        val parts = source.split(".")
        val left = parts.firstOrNull().orEmpty()
        val right = parts.getOrNull(1).orEmpty()
        "${left.dropLast(1)}x.$right"
    } else {
        "-1"
    }
}

/**
 * "0" counts as valid. Only "" and "-1" are invalid, so any fuzzyIndex other than 0 or below, 1, 2
 * or 4 makes every price text blank.
 */
private fun isPosterPriceValid(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): Boolean {
    val price = posterPriceRaw(item, data)
    return price.isNotEmpty() && price != "-1"
}

/**
 * Needs fuzzyIndex 4 and a non-blank firstPayVal. Index 4 with a blank firstPayVal shows the raw
 * price instead.
 */
private fun isDownPaymentMode(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): Boolean =
    item.fuzzyIndex == 4 && data.car.firstPayVal.trim().isNotEmpty()

private fun posterPriceShort(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String {
    // Down-payment text also needs a valid raw price. With no price, it is hidden even when
    // firstPayVal is set.
    if (!isPosterPriceValid(item, data)) return ""
    return if (isDownPaymentMode(item, data)) {
        "\u9996\u4ed8 ${data.car.firstPayVal}\u4e07"
    } else {
        "${posterPriceRaw(item, data)}\u4e07"
    }
}

private fun posterPriceValue(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String {
    if (!isPosterPriceValid(item, data)) return ""
    return if (isDownPaymentMode(item, data)) {
        "${data.car.firstPayVal}\u4e07"
    } else {
        "${posterPriceRaw(item, data)}\u4e07"
    }
}

private fun posterPriceLabel(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String {
    if (!isPosterPriceValid(item, data)) return "\u4ef7\u683c\u9762\u8bae"
    return if (isDownPaymentMode(item, data)) "\u9996\u4ed8" else "\u60ca\u559c\u552e\u4ef7"
}

private fun posterPricePlain(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    if (!isPosterPriceValid(item, data)) {
        ""
    } else {
        "${posterPriceRaw(item, data)}\u4e07"
    }

private fun posterPriceNoDownPayment(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    if (isPosterPriceValid(item, data) && !isDownPaymentMode(item, data)) {
        "${posterPriceRaw(item, data)}\u4e07"
    } else {
        ""
    }

/**
 * When the price is invalid, this and the OrBlank variants return four spaces instead of "".
 */
private fun posterPriceBlank(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    if (isPosterPriceValid(item, data)) posterPriceRaw(item, data) else "    "

private fun posterPriceUnit(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    if (isPosterPriceValid(item, data)) "\u4e07" else ""

private fun posterPriceWanOrBlank(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    if (isPosterPriceValid(item, data)) {
        "${posterPriceRaw(item, data)}\u4e07"
    } else {
        "    "
    }

private fun posterPriceWanYuanOrBlank(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    if (isPosterPriceValid(item, data)) {
        "${posterPriceRaw(item, data)}\u4e07\u5143"
    } else {
        "    "
    }

private fun posterPriceWanYuanDotOrBlank(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    if (isPosterPriceValid(item, data)) {
        "${posterPriceRaw(item, data)}\u4e07\u5143\u3002"
    } else {
        "    "
    }

private fun posterPriceShoufuValue(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    when {
        !isPosterPriceValid(item, data) -> ""
        // firstPayVal is trimmed here, unlike in posterPriceShort and posterPriceValue.
        isDownPaymentMode(item, data) -> data.car.firstPayVal.trim()
        else -> posterPriceRaw(item, data)
    }

private fun posterPriceShoufuUnit(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    when {
        !isPosterPriceValid(item, data) -> ""
        isDownPaymentMode(item, data) -> "\u4e07\u5de6\u53f3"
        else -> "\u4e07"
    }
