package cn.valrorio.shop.pages.shop.share.preview.download

import cn.valrorio.shop.pages.shop.share.render.BuildTemplateCssPayload
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.pages.shop.share.render.buildTemplateCssData
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarSourceCar

private const val MODE_PRICETAG = "pricetag"
private const val FUZZY_CONTACT = 4

/**
 * Builds a copy of the car for rendering. Pricetag mode writes the price into hallPrice, and other
 * modes write it into externalBiddingPrice, so the source car is never changed.
 */
private fun ShareCarSourceCar.buildRenderCar(mode: String, fuzzyIndex: Int): ShareCarSourceCar {
    val car = copySourceCar()
    if (mode == MODE_PRICETAG) {
        // Pricetag mode looks for a price in this order: oldHallPrice, then hallPrice, then
        // externalBiddingPrice. If all three are blank, the copied price is left unchanged.
        val rawPrice = firstNonEmpty(car.oldHallPrice, car.hallPrice.asString(), car.externalBiddingPrice.asString())
        if (rawPrice.isNotBlank()) {
            // A fuzzyIndex of 0 or FUZZY_CONTACT keeps the exact price. Any other value passes it
            // through fuzzyPrice.
            car.hallPrice = if (fuzzyIndex == 0 || fuzzyIndex == FUZZY_CONTACT) {
                rawPrice
            } else {
                fuzzyPrice(rawPrice, fuzzyIndex)
            }
        }
        // shoufu is true only for FUZZY_CONTACT, and is false for every other index, including 0.
        car.shoufu = fuzzyIndex == FUZZY_CONTACT
        return car
    }

    // Other modes reverse the order of the last two sources: oldPrice, then externalBiddingPrice,
    // then hallPrice.
    val rawPrice = firstNonEmpty(car.oldPrice, car.externalBiddingPrice.asString(), car.hallPrice.asString())
    if (rawPrice.isNotBlank()) {
        car.externalBiddingPrice = if (fuzzyIndex == 0 || fuzzyIndex == FUZZY_CONTACT) {
            rawPrice
        } else {
            fuzzyPrice(rawPrice, fuzzyIndex)
        }
    }
    car.shoufu = fuzzyIndex == FUZZY_CONTACT
    return car
}

// Copies the car together with its image and config lists so the render car can be changed freely.
private fun ShareCarSourceCar.copySourceCar(): ShareCarSourceCar {
    return copy(
        carImg = carImg?.copy(list = carImg?.list?.map { it.copy() } ?: emptyList()),
        config = config?.copy(list = config?.list ?: emptyList()),
        configList = configList.toList()
    )
}

private fun PreviewDownloadCarItem.toRenderImageSelections(
    sourceCar: ShareCarSourceCar,
    selectionPattern: List<ShareCarImageSelection>
): List<ShareCarImageSelection> {
    val imageUrls = collectRenderImageUrls(sourceCar)
    if (imageUrls.isEmpty()) return emptyList()

    var orderedImages = imageUrls
    // Keeps only the selected entries, ordered by their index or sortIndex. An entry with neither
    // field falls back to its original position.
    val sortedSelectionPattern = selectionPattern
        .mapIndexed { index: Int, selection: ShareCarImageSelection -> index to selection }
        .filter { it.second.selected == true }
        .sortedBy { it.second.resolveImageSelectionIndex(it.first) }
    if (sortedSelectionPattern.isNotEmpty()) {
        // Each selected entry picks the collected URL at its resolved index, or the URL at its own
        // sorted position if that index is out of range. The entry is dropped if both are out of
        // range. Example: URLs [a,b,c] and selected indexes 2 and 0 give [a,c].
        orderedImages = sortedSelectionPattern.mapIndexedNotNull { index: Int, pair: Pair<Int, ShareCarImageSelection> ->
            val (_, selection) = pair
            val mappedIndex = selection.resolveImageSelectionIndex(index)
            // Two entries can resolve to the same URL, so the list is de-duplicated again below.
            orderedImages.getOrNull(mappedIndex) ?: orderedImages.getOrNull(index)
        }
    }
    // URLs that differ only in their query string count as the same image.
    val deduped = orderedImages
        .distinctBy { it.substringBefore("?") }

    return deduped.mapIndexed { index: Int, url: String ->
        ShareCarImageSelection(
            url = url,
            selected = true,
            index = index,
            sortIndex = index
        )
    }
}

private fun PreviewDownloadCarItem.collectRenderImageUrls(sourceCar: ShareCarSourceCar): List<String> {
    val out = mutableListOf<String>()
    fun addUrl(url: String) {
        val normalizedUrl = url.normalizeDownloadImageUrl()
        if (normalizedUrl.isBlank()) return
        val key = normalizedUrl.substringBefore("?")
        if (out.any { it.substringBefore("?") == key }) return
        out.add(normalizedUrl)
    }
    // The order sets precedence: template image, the car's first image, its image list, then
    // carData's image. Duplicates are dropped by their path before "?".
    addUrl(imageUrl)
    addUrl(sourceCar.carImg?.first ?: "")
    sourceCar.carImg?.list?.forEach { addUrl(it.url) }
    addUrl(carData.parseImageUrl())
    // The video snapshot is used only when no still image was found.
    if (out.isEmpty()) {
        addUrl(carData.optValue("carVideo").asString().toVideoSnapshotUrl())
    }
    return out
}

/**
 * A negative index is clamped to 0, so it selects the first image.
 */
private fun ShareCarImageSelection.resolveImageSelectionIndex(fallback: Int): Int {
    val value = index ?: sortIndex ?: fallback
    return value.coerceAtLeast(0)
}

private fun PreviewDownloadTemplateItem.buildCssData(
    renderData: ShareCarMappedData,
    mode: String
): PosterCssData {
    val cssText = templateData?.values?.get("poster").asTemplateJson()
    // Non-positive design sizes fall back to 750 wide. The height is 1060 for pricetag and 1334
    // otherwise.
    val designWidth = this.designWidth.takeIf { it > 0 } ?: 750
    val designHeight = this.designHeight.takeIf { it > 0 } ?: if (mode == MODE_PRICETAG) {
        1060
    } else {
        1334
    }
    val imageUrl = this.imageUrl.ifBlank { renderData.imgList.firstOrNull() ?: "" }
    val valueMap = buildTemplateValueMap(renderData, mode)

    return buildTemplateCssData(
        BuildTemplateCssPayload(
            cssText = cssText,
            designWidth = designWidth,
            designHeight = designHeight,
            imageUrl = imageUrl,
            valueMap = valueMap,
            hideConfigBottomIcons = shouldHideToggleIcon(renderData),
            showPriceInfo = mode == "poster",
            qrBoxSquare = mode == "poster"
        )
    )
}

private fun PreviewDownloadTemplateItem.buildTemplateValueMap(
    data: ShareCarMappedData,
    mode: String
): Map<String, String> {
    val out = linkedMapOf<String, String>()
    fun put(key: String, value: String) {
        out[key] = value
    }
    val firstImage = imageUrl.ifBlank { data.imgList.firstOrNull() ?: "" }
    // Always emits at least 20 image slots, padded with "". Only slot 0 falls back to firstImage.
    val maxImages = maxOf(20, data.imgList.size)
    (0 until maxImages).forEach { index ->
        val value = data.imgList.getOrNull(index).orEmpty().takeIf { it.isNotBlank() } ?: if (index == 0) firstImage else ""
        put("imgList[$index]", value)
    }
    // At most 12 configs are exposed, and __configs_count__ reports the capped count.
    val configCount = data.configs.size.coerceAtMost(12)
    put("__configs_count__", configCount.toString())
    (0 until configCount).forEach { index ->
        val cfg = data.configs[index]
        put("configs[$index].name", cfg.name)
        put("configs[$index].iconDisplay", if (cfg.name.isBlank()) "none" else "inline-block")
    }
    put("qr.url", resolveQrUrl(data, mode))
    put("customText", customText)
    put("shop.storeName", data.shop.storeName)
    put("shop.storePortrait", data.shop.storePortrait)
    put("shop.uinfo.nickname", data.shop.uinfo.nickname)
    put("shop.uinfo.phone", data.shop.uinfo.phone)
    put("shop.uinfo.portraitUrl", data.shop.uinfo.portraitUrl)
    // A price of "-1" is shown as a fixed text label instead of a number.
    put("car.price", if (data.car.price == "-1") "\u9762\u8bae" else data.car.price)
    put("car.priceLabel", data.car.priceLabel)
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
    val posterPriceNoDownPayment = data.car.posterPriceNoDownPayment
    // car.stages uses posterPriceNoDownPayment, falling back to firstPayVal when that is blank.
    put(
        "car.stages",
        if (posterPriceNoDownPayment.isBlank()) {
            data.car.firstPayVal
        } else {
            posterPriceNoDownPayment
        }
    )
    put("car.posterPriceShort", data.car.posterPriceShort)
    put("car.posterPriceValue", data.car.posterPriceValue)
    put("car.posterPriceLabel", data.car.posterPriceLabel)
    put("car.posterPricePlain", data.car.posterPricePlain)
    put("car.posterPriceNoDownPayment", data.car.posterPriceNoDownPayment)
    put("car.posterPriceBlank", data.car.posterPriceBlank)
    put("car.posterPriceUnit", data.car.posterPriceUnit)
    put("car.posterPriceWanOrBlank", data.car.posterPriceWanOrBlank)
    put("car.posterPriceWanYuanOrBlank", data.car.posterPriceWanYuanOrBlank)
    put("car.posterPriceWanYuanDotOrBlank", data.car.posterPriceWanYuanDotOrBlank)
    put("car.posterPriceShoufuValue", data.car.posterPriceShoufuValue)
    put("car.posterPriceShoufuUnit", data.car.posterPriceShoufuUnit)
    put("car.posterPriceShoufuDisplay", data.car.posterPriceShoufuDisplay)
    put("car.posterPriceWanDisplay", data.car.posterPriceWanDisplay)
    put("car.posterPriceYuanDisplay", data.car.posterPriceYuanDisplay)
    put("car.posterPriceTagText", data.car.posterPriceTagText)
    return out
}
