package cn.valrorio.shop.pages.shop.share.preview.download

import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShareCarGetParams
import cn.valrorio.shop.services.shareCarService
import org.json.JSONObject

private val logger = Logger("SharePreviewDownload")

private fun readPreviewDownloadPayload(
    storage: StorageUtil,
    params: Map<String, Any?>
): PreviewDownloadPayload {
    return try {
        // The stored payload wins over the route param; with neither, an empty object still yields
        // a default payload, and any parse error also returns defaults.
        val rawPayload = storage.get("shareBatchDownloadExecutePayload", "").asJsonObject()
            ?: params["payload"].asJsonObject()
            ?: JSONObject()
        parsePreviewDownloadPayload(rawPayload)
    } catch (error: Exception) {
        logger.error("[SharePreviewDownload] parse payload failed", error.message ?: "")
        PreviewDownloadPayload()
    }
}

private fun parsePreviewDownloadPayload(source: JSONObject): PreviewDownloadPayload {
    // Any value other than "pricetag", including a missing one, is treated as "poster".
    val mode = if (source.optValue("mode").asString("poster") == "pricetag") "pricetag" else "poster"
    val shopData = source.optValue("shopData").asJsonObject().toShareSourceShop().let {
        // When shopData has no positive storeId, the top-level storeId is used.
        if (it.storeId > 0L) it else it.copy(storeId = source.optValue("storeId").asLong())
    }

    return PreviewDownloadPayload(
        mode = mode,
        userId = source.optValue("userId").asLong(),
        storeId = source.optValue("storeId").asLong(),
        shareName = source.optValue("shareName").asString().trim(),
        fuzzyPriceType = source.optValue("fuzzyPriceType").asInt().normalizeFuzzyPriceType(),
        posterTemplate = source.optValue("posterTemplate").asJsonObject().toTemplateItem(1334),
        pricetagTemplate = source.optValue("pricetagTemplate").asJsonObject().toTemplateItem(1060),
        imageSelections = source.optValue("imageSelections").asJsonArray().toImageSelections(),
        configSelections = source.optValue("configSelections").asJsonArray().toConfigSelections(),
        shopData = shopData,
        list = source.optValue("list").asJsonArray().toJsonObjectList().mapNotNull { parsePreviewDownloadCarItem(it) }
    )
}

private fun parsePreviewDownloadCarItem(source: JSONObject): PreviewDownloadCarItem? {
    val sbId = source.optValue("sbId").asLong()
    // Items without a positive sbId are dropped from the list.
    if (sbId <= 0L) {
        return null
    }

    // Items without a nested carData object are read as the car data themselves.
    val carData = source.optValue("carData").asJsonObject() ?: source
    val imageUrl = source.optValue("imageUrl").asString().normalizeDownloadImageUrl()
        .ifBlank { carData.parseImageUrl() }
    return PreviewDownloadCarItem(
        sbId = sbId,
        saleStatus = source.optValue("saleStatus").asString(carData.optValue("saleStatus").asString()),
        carSystem = source.optValue("carSystem").asString(carData.optValue("carSystem").asString()),
        imageUrl = imageUrl,
        carData = carData
    )
}

/**
 * 这里承担导出前的 QR 解析、样式绑定和 CSS 构建。
 */
internal suspend fun buildDownloadRenderItem(
    payload: PreviewDownloadPayload,
    baseTemplate: PreviewDownloadTemplateItem,
    item: PreviewDownloadCarItem,
    index: Int,
): PreviewDownloadRenderItem {
    val sourceCar = item.carData.toShareSourceCar().apply {
        sbId = item.sbId
        saleStatus = item.saleStatus
    }

    shareCarService.initPriceData(sourceCar)
    // A failure here is ignored so the item still renders with base prices; a failure in
    // initPriceData above is not caught and ends this item.
    runCatching {
        shareCarService.initCarExtraPriceData(sourceCar)
    }

    val renderCar = sourceCar.buildRenderCar(payload.mode, payload.fuzzyPriceType)
    // When the item gives no image selections, the payload-wide ones are used.
    val imageSelections = item.toRenderImageSelections(sourceCar, payload.imageSelections)
        .ifEmpty { payload.imageSelections }
    val qrData = requestShareCodeQrData(payload, item.sbId)
    val shareSourceQr = qrData.toShareSourceQr()
    val renderPreview = shareCarService.get(
        ShareCarGetParams(
            carData = renderCar,
            imageList = imageSelections,
            configSelectColor = payload.configSelections,
            shopData = payload.shopData,
            qrList = shareSourceQr,
            specialEffect = payload.mode == "pricetag"
        )
    )
    // Background falls back in order: first rendered image, then the item's imageUrl, then the
    // template's own imageUrl.
    val resolvedBgImage = renderPreview.imgList.firstOrNull().orEmpty().ifBlank {
        item.imageUrl
    }

    val renderTemplate = baseTemplate.copy(
        id = index,
        imageUrl = resolvedBgImage.ifBlank {
            baseTemplate.imageUrl
        },
        fuzzyPriceType = payload.fuzzyPriceType,
        qrResolved = qrData.toJsonString()
    )

    return PreviewDownloadRenderItem(
        index = index,
        sbId = item.sbId,
        saleStatus = item.saleStatus,
        carSystem = item.carSystem,
        template = renderTemplate,
        renderPreview = renderPreview,
        cssData = renderTemplate.buildCssData(renderPreview, payload.mode)
    )
}

private suspend fun requestShareCodeQrData(
    payload: PreviewDownloadPayload,
    sbId: Long
): PreviewDownloadQrData {
    // Without positive user, store and car ids the request is skipped and empty QR data is used.
    if (payload.userId <= 0L || payload.storeId <= 0L || sbId <= 0L) {
        return PreviewDownloadQrData()
    }

    return try {
        val response = httpManager.post(
            url = "other/get/shareCode",
            params = mapOf(
                "userId" to payload.userId,
                "name" to payload.shareName,
                "type" to "车源",
                "typeId" to sbId,
                "shareType" to "海报",
                "storeId" to payload.storeId,
                "shareData" to payload.storeId,
                "fuzzyPriceType" to payload.fuzzyPriceType,
                "hall" to (payload.mode == "pricetag")
            )
        ) as Map<String, Any?>

        // A non-200 code or any thrown error yields empty QR data, so the render continues without
        // a code.
        if (response.responseCode() != 200) {
            PreviewDownloadQrData()
        } else {
            response["data"].toQrData()
        }
    } catch (error: Throwable) {
        logger.error("[SharePreviewDownload] request qrcode failed", error.message ?: "")
        PreviewDownloadQrData()
    }
}

private fun PreviewDownloadPayload.baseTemplate(): PreviewDownloadTemplateItem? {
    return if (mode == "pricetag") pricetagTemplate else posterTemplate
}

private fun PreviewDownloadPayload.withCustomText(text: String): PreviewDownloadPayload {
    return if (mode == "pricetag") {
        copy(pricetagTemplate = pricetagTemplate?.copy(text = text))
    } else {
        copy(posterTemplate = posterTemplate?.copy(text = text))
    }
}

private fun PreviewDownloadPayload.resolveInitialSelectedIndex(
    snapshot: PreviewDownloadPageSnapshot?,
): Int {
    if (list.isEmpty()) {
        // -1 means nothing is selectable.
        return -1
    }
    // A saved snapshot applies only while mode and the sbId order are unchanged; the saved sbId
    // wins, and the saved index is clamped as a fallback.
    if (snapshot != null && snapshot.payloadKey == snapshotKey()) {
        list.indexOfFirst { it.sbId == snapshot.selectedSbId }
            .takeIf { it >= 0 }
            ?.let { return it }
        return snapshot.selectedIndex.coerceIn(0, list.lastIndex)
    }
    return 0
}

internal fun PreviewDownloadPayload.snapshotKey(): String {
    // For example, mode "poster" with sbIds 12 and 34 gives "poster:12,34".
    return "$mode:${list.joinToString(",") { it.sbId.toString() }}"
}

private fun Int.coerceInRenderItems(items: List<PreviewDownloadRenderItem>): Int {
    // -1 means no items to select.
    if (items.isEmpty()) return -1
    return coerceIn(0, items.lastIndex)
}

private fun itemPriceMaskLabel(fuzzyIndex: Int): String {
    val normalized = fuzzyIndex.normalizeFuzzyPriceType()
    if (normalized == 0) return "模糊标价：不处理"
    if (normalized == 4) return "显示首付"
    val masked = fuzzyPrice("00.00", normalized)
    // A result of "-1" from fuzzyPrice gets the 面议 label; other results get the 万 suffix.
    return if (masked == "-1") "模糊标价：面议" else "模糊标价：${masked}万"
}
