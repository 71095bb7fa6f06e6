package cn.valrorio.shop.pages.shop.share.car.components

import cn.valrorio.shop.pages.shop.share.render.BuildTemplateCssPayload
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.pages.shop.share.render.PosterTemplateNode
import cn.valrorio.shop.pages.shop.share.render.buildTemplateCssData
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem

// ── 私有工具 ─────────────────────────────────────────────────────

/** 直接匹配渲染数据：优先 renderIndex，其次 id，最后 fallback。 */
private fun ShareCarPricetagPreviewItem.resolveRenderData(
    renderIndex: Int,
    fallback: ShareCarMappedData,
    renderList: List<ShareCarMappedData>
): ShareCarMappedData = renderList.getOrNull(renderIndex) ?: renderList.getOrNull(id) ?: fallback

/** 构建 CSS 模板数据。 */
private fun ShareCarPricetagPreviewItem.buildPricetagCssData(
    renderData: ShareCarMappedData
): PosterCssData {
    val documentSrc = templateData?.values?.get("poster").asPricetagTemplateJson()
    // A non-positive design size falls back to 750 by 1060.
    val designWidth = this.designWidth.takeIf { it > 0 } ?: 750
    val designHeight = this.designHeight.takeIf { it > 0 } ?: 1060
    // This preview-image rule also appears in the key and the value map, and the three must stay
    // the same.
    val previewImageUrl = imageUrl.ifBlank { renderData.imgList.firstOrNull().orEmpty() }
    return buildTemplateCssData(
        BuildTemplateCssPayload(
            json = documentSrc,
            designWidth = designWidth,
            designHeight = designHeight,
            imageUrl = previewImageUrl,
            values = buildPricetagTemplateValueMap(renderData),
            hidePreviewToggleIcon = shouldHidePricetagToggleIcon(renderData)
        )
    )
}

/** 由预览项与渲染数据拼出的稳定键，内容变化时键随之变化。 */
private fun ShareCarPricetagPreviewItem.pricetagCssStableKey(
    renderData: ShareCarMappedData
): String {
    val previewImageUrl = imageUrl.ifBlank { renderData.imgList.firstOrNull().orEmpty() }
    val configFirst = renderData.configs.getOrNull(0)?.name ?: ""
    val configLast = renderData.configs.getOrNull(renderData.configs.lastIndex)?.name ?: ""
    // Every input that changes the rendered CSS should appear here. Otherwise a cached result
    // would be reused for changed content.
    return "${id}_${templateType}_${templateIndex}_${designWidth}_${designHeight}_${width}_${height}_${fuzzyIndex}_${fuzzyQr.length}_${fuzzyQr.stablePricetagHash()}_${customText.length}_${customText.stablePricetagHash()}_${previewImageUrl}_${renderData.qr.url}_${renderData.imgList.size}_${renderData.configs.size}_${configFirst}_${configLast}_${renderData.car.price}_${renderData.car.oldPrice}_${renderData.car.firstPayVal}"
}

/**
 * The toggle icon is hidden when any node of the poster tree refers to a config entry with no
 * usable name.
 */
private fun ShareCarPricetagPreviewItem.shouldHidePricetagToggleIcon(
    data: ShareCarMappedData
): Boolean {
    val documentSrc = templateData?.values?.get("poster")
    return documentSrc.asPricetagPosterDocument().views.anyConfigTextMissing(data)
}

/** 递归检查节点中引用的配置项名称是否为空。 */
private fun List<PosterTemplateNode>.anyConfigTextMissing(data: ShareCarMappedData): Boolean {
    forEach { node ->
        val template = node.text.orEmpty()
        val configIndex = parsePricetagConfigIndex(template)
        // An index past the end of configs counts as missing, the same as a blank name. The first
        // hit anywhere in the tree returns true.
        if (configIndex >= 0 && data.configs.getOrNull(configIndex)?.name.orEmpty().trim().isEmpty()) return true
        if (node.views.orEmpty().anyConfigTextMissing(data)) return true
    }
    return false
}

/** 解析 "{{configs[N].name}}" 中的 N，无法解析时返回 -1。 */
private fun parsePricetagConfigIndex(template: String): Int {
    val trimmed = template.trim()
    // The whole trimmed text must be one placeholder. Text with anything around it, such as "x
    // {{configs[0].name}}", is not matched.
    if (!trimmed.startsWith("{{") || !trimmed.endsWith("}}")) return -1
    val inner = trimmed.substring(2, trimmed.length - 2).trim()
    if (!inner.startsWith("configs[") || !inner.endsWith("].name")) return -1
    // "configs[" is 8 characters and "].name" is 6, so the slice keeps only the index. For
    // example, "{{ configs[3].name }}" gives 3, while a negative or non-numeric index gives -1.
    return inner.substring(8, inner.length - 6).trim().toIntOrNull()?.takeIf { it >= 0 } ?: -1
}

private fun ShareCarPricetagPreviewItem.buildPricetagTemplateValueMap(
    data: ShareCarMappedData
): Map<String, String> {
    val values = mutableMapOf<String, String>()
    val previewImageUrl = imageUrl.ifBlank { data.imgList.firstOrNull().orEmpty() }
    // At least 20 image slots are always written, so placeholders up to imgList[19] get a value.
    // Only slot 0 falls back to the preview image when it is absent or blank; other slots become
    // empty.
    val imageCount = maxOf(20, data.imgList.size)
    repeat(imageCount) { index ->
        values["imgList[$index]"] = data.imgList.getOrElse(index) { if (index == 0) previewImageUrl else "" }
            .ifBlank { if (index == 0) previewImageUrl else "" }
    }

    // At most 12 configs are exposed, and __configs_count__ holds this clamped count. For 15
    // configs it is 12, and configs[12] onward get no key.
    val configCount = data.configs.size.coerceAtMost(12)
    values["__configs_count__"] = configCount.toString()
    repeat(configCount) { index ->
        val name = data.configs[index].name
        values["configs[$index].name"] = name
        // A blank name hides its icon rather than showing it with no label.
        values["configs[$index].iconDisplay"] = if (name.isBlank()) "none" else "inline-block"
    }

    values["qr.url"] = resolvePricetagQrUrl(data)
    values["customText"] = customText
    values["shop.storeName"] = data.shop.storeName
    values["shop.storePortrait"] = data.shop.storePortrait
    values["shop.uinfo.nickname"] = data.shop.uinfo.nickname
    values["shop.uinfo.phone"] = data.shop.uinfo.phone
    values["shop.uinfo.portraitUrl"] = data.shop.uinfo.portraitUrl

    // The price "-1" is shown as 面议 instead of a number.
    values["car.price"] = if (data.car.price == "-1") "面议" else data.car.price
    values["car.pinpai"] = data.car.pinpai
    values["car.chexing"] = data.car.chexing
    values["car.niankuan"] = data.car.niankuan
    values["car.vin"] = data.car.vin
    values["car.vin2"] = data.car.vin2
    values["car.carNum"] = data.car.carNum
    values["car.newPrice"] = data.car.newPrice
    values["car.freePrice"] = data.car.freePrice
    values["car.freePriceSlash"] = data.car.freePriceSlash
    values["car.zhidaojiaPrice"] = data.car.zhidaojiaPrice
    values["car.newPriceForTag"] = data.car.newPriceForTag
    values["car.firstPay"] = data.car.firstPay
    values["car.firstPayVal"] = data.car.firstPayVal
    values["car.monthPay"] = data.car.monthPay
    values["car.monthPayVal"] = data.car.monthPayVal
    values["car.licenceDate"] = data.car.licenceDate
    values["car.licenceDateNoSuffix"] = data.car.licenceDateNoSuffix
    values["car.mileage"] = data.car.mileage
    values["car.gearbox"] = data.car.gearbox
    values["car.fadongji"] = data.car.fadongji
    values["car.biansuxiang"] = data.car.biansuxiang
    values["car.huanbaobiaozhun"] = data.car.huanbaobiaozhun
    values["car.batteryLife"] = data.car.batteryLife
    values["car.changkuangao"] = data.car.changkuangao
    values["car.location"] = data.car.location
    values["car.compulsoryInsurance"] = data.car.compulsoryInsurance
    values["car.annualInspection"] = data.car.annualInspection
    values["car.zuoweishu"] = data.car.zuoweishu
    values["car.introduce"] = data.car.introduce
    // When the no-down-payment text is blank, the first-pay text is used.
    values["car.stages"] = data.car.posterPriceNoDownPayment.ifBlank { data.car.firstPay }
    values["car.posterPriceShort"] = data.car.posterPriceShort
    values["car.posterPriceValue"] = data.car.posterPriceValue
    values["car.posterPriceLabel"] = data.car.posterPriceLabel
    values["car.priceLabel"] = data.car.priceLabel
    values["car.posterPricePlain"] = data.car.posterPricePlain
    values["car.posterPriceNoDownPayment"] = data.car.posterPriceNoDownPayment
    values["car.posterPriceBlank"] = data.car.posterPriceBlank
    values["car.posterPriceUnit"] = data.car.posterPriceUnit
    values["car.posterPriceWanOrBlank"] = data.car.posterPriceWanOrBlank
    values["car.posterPriceWanYuanOrBlank"] = data.car.posterPriceWanYuanOrBlank
    values["car.posterPriceWanYuanDotOrBlank"] = data.car.posterPriceWanYuanDotOrBlank
    values["car.posterPriceShoufuValue"] = data.car.posterPriceShoufuValue
    values["car.posterPriceShoufuUnit"] = data.car.posterPriceShoufuUnit
    values["car.posterPriceShoufuDisplay"] = data.car.posterPriceShoufuDisplay
    values["car.posterPriceWanDisplay"] = data.car.posterPriceWanDisplay
    values["car.posterPriceYuanDisplay"] = data.car.posterPriceYuanDisplay
    values["car.posterPriceTagText"] = data.car.posterPriceTagText

    return values
}
