package cn.valrorio.shop.pages.shop.share.car

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarSourceShop
import cn.valrorio.shop.services.ShareCarVideoPreviewItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles a tap on a poster card. Here selectedPosterIndex stores the poster's id, not its list
 * position; the pricetag and video handlers store positions instead.
 */
private fun openPosterPreview(
    data: ShareCarPageData,
    car: ShareCarSourceCar,
    pageData: ShareCarPageData,
    showLang: Boolean,
    storage: StorageUtil,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterIndex: MutableIntState,
    renderText: String,
    renderTextB: String,
    imageSelections: MutableState<List<ShareCarImageSelection>>,
    configSelections: MutableState<List<ShareCarConfigSelection>>,
    configList: List<ShareCarConfigSelection>,
    shop: ShareCarSourceShop,
    qrState: MutableState<ShareCarSourceQr>,
    fallbackQrState: MutableState<ShareCarSourceQr>,
    selectedPricetagIndex: MutableIntState,
    languageState: MutableState<ShareLayoutLanguageCode>,
    isNavigating: MutableState<Boolean>,
    navigate: (String, Map<String, Any>) -> Unit,
    tabIndex: MutableIntState,
    selectedVideoIndex: MutableIntState,
    layoutIndex: MutableIntState,
    posterTitle: MutableState<String>,
    videoTitle: MutableState<String>,
    configTitle: MutableState<String>,
    showQrCode: MutableState<Boolean>,
    showConfigPanel: MutableState<Boolean>,
    showImagePanel: MutableState<Boolean>,
    languageStateB: MutableState<ShareLayoutLanguageCode>,
    pageTitle: MutableState<String>,
    posterChangeCount: MutableIntState,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    imageSelectionsB: MutableState<List<ShareCarImageSelection>>,
    extraTexts: MutableState<List<String>>,
    sharePathState: MutableState<String>,
    videoIntList: MutableState<List<Int>>,
    showPricetagPreview: MutableState<Boolean>,
    showPosterPreview: MutableState<Boolean>,
    posterId: Int
) {
    // Matches on id, so a stale or unknown id does nothing and leaves the selection unchanged.
    val posterItem = posterItems.value.firstOrNull { it.id == posterId } ?: return
    // The first tap only selects the poster; tapping the selected one opens its preview.
    if (selectedPosterIndex.value != posterId) {
        selectedPosterIndex.value = posterId
        return
    }
    val renderCar = posterRenderCar(renderText, car, renderTextB, posterItem.fuzzyIndex)
    val selectedImages = imageSelections.value
    val selectedConfigs = configSelections.value
    // Parsed on every open, but only passed on when the poster has a nonzero fuzzyIndex.
    val fuzzyQr = posterItem.fuzzyQr.asShareCarSourceQrFromJson()
    val renderData = renderDataFor(
        configList,
        pageData,
        shop,
        qrState,
        fallbackQrState,
        renderCar,
        false,
        selectedImages,
        selectedConfigs,
        if (posterItem.fuzzyIndex != 0) fuzzyQr else null
    )
    // The payload takes page data from `data` but the shop from `pageData.sourceShop`, so both
    // parameters matter even when they differ.
    val payload = buildPosterPreviewPayload(
        pageData = data,
        renderData = renderData,
        posterIndex = posterId,
        pricetagIndex = selectedPricetagIndex.value,
        car = car,
        sourceShop = pageData.sourceShop,
        languageCode = languageState.value,
        showLang = showLang,
        imageSelections = imageSelections.value,
        configSelections = configSelections.value
    )
    // The preview page gets its content only through this stored payload. If the write fails, the
    // user sees a toast and stays on this page, so a failed write never opens a preview.
    if (!storage.put("sharePosterPreviewPayload", payload.toString())) {
        Uni.showFailToast("操作失败")
    } else {
        val routeParams = mapOf(
            "carType" to car.carType.ifBlank { "私家车" },
            "showLang" to showLang
        )
        navigateToChild(
            isNavigating,
            navigate,
            tabIndex,
            selectedPosterIndex,
            selectedPricetagIndex,
            selectedVideoIndex,
            layoutIndex,
            posterTitle,
            videoTitle,
            configTitle,
            languageState,
            showQrCode,
            fallbackQrState,
            qrState,
            showConfigPanel,
            showImagePanel,
            languageStateB,
            pageTitle,
            posterChangeCount,
            posterItems,
            pricetagItems,
            videoItems,
            imageSelections,
            configSelections,
            imageSelectionsB,
            extraTexts,
            sharePathState,
            videoIntList,
            showPricetagPreview,
            showPosterPreview,
            "pages/shop/share/preview/poster/poster",
            routeParams
        )
    }
}

/**
 * Handles a tap on a pricetag card. The index is a position in pricetagItems, and
 * selectedPricetagIndex holds that position.
 */
private fun openPricetagPreview(
    data: ShareCarPageData,
    mappedDataList: List<ShareCarMappedData>,
    fallbackMappedData: ShareCarMappedData,
    car: ShareCarSourceCar,
    pageData: ShareCarPageData,
    showLang: Boolean,
    configList: List<ShareCarConfigSelection>,
    storage: StorageUtil,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    selectedPricetagIndex: MutableIntState,
    pricetagToggled: MutableState<Boolean>,
    selectedPosterIndex: MutableIntState,
    languageState: MutableState<ShareLayoutLanguageCode>,
    isNavigating: MutableState<Boolean>,
    navigate: (String, Map<String, Any>) -> Unit,
    tabIndex: MutableIntState,
    selectedVideoIndex: MutableIntState,
    layoutIndex: MutableIntState,
    posterTitle: MutableState<String>,
    videoTitle: MutableState<String>,
    configTitle: MutableState<String>,
    showQrCode: MutableState<Boolean>,
    fallbackQrState: MutableState<ShareCarSourceQr>,
    qrState: MutableState<ShareCarSourceQr>,
    showConfigPanel: MutableState<Boolean>,
    showImagePanel: MutableState<Boolean>,
    languageStateB: MutableState<ShareLayoutLanguageCode>,
    pageTitle: MutableState<String>,
    posterChangeCount: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    imageSelections: MutableState<List<ShareCarImageSelection>>,
    configSelections: MutableState<List<ShareCarConfigSelection>>,
    imageSelectionsB: MutableState<List<ShareCarImageSelection>>,
    extraTexts: MutableState<List<String>>,
    sharePathState: MutableState<String>,
    videoIntList: MutableState<List<Int>>,
    showPricetagPreview: MutableState<Boolean>,
    showPosterPreview: MutableState<Boolean>,
    index: Int
) {
    // An out-of-range index returns before any state changes. This covers an empty list and a list
    // that shrank after the tap was bound.
    if (index !in pricetagItems.value.indices) {
        return
    }
    if (selectedPricetagIndex.value != index) {
        // Switching to another pricetag clears the toggle flag. Retapping the selected one keeps
        // it.
        pricetagToggled.value = false
        selectedPricetagIndex.value = index
        return
    }
    val selectedItem = pricetagItems.value[index]
    // mappedDataList may be shorter than pricetagItems; positions past its end use
    // fallbackMappedData.
    val mappedData = mappedDataList.getOrElse(index) { fallbackMappedData }
    // Uses the same storage key and route as the poster preview, so the leading "pricetag"
    // argument is what tells the two payloads apart. The current poster selection is sent along as
    // well.
    val payload = buildPosterPreviewPayload(
        "pricetag",
        data,
        mappedData,
        selectedPosterIndex.value,
        index,
        car,
        pageData.sourceShop,
        languageState.value,
        showLang,
        selectedItem.imageSelections ?: pageData.imageUrls.toShareCarImageSelections(),
        selectedItem.configSelections ?: configList
    )
    if (!storage.put("sharePosterPreviewPayload", payload.toString())) {
        Uni.showFailToast("操作失败")
    } else {
        val routeParams = mapOf(
            "carType" to car.carType.ifBlank { "私家车" },
            "showLang" to showLang
        )
        navigateToChild(
            isNavigating,
            navigate,
            tabIndex,
            selectedPosterIndex,
            selectedPricetagIndex,
            selectedVideoIndex,
            layoutIndex,
            posterTitle,
            videoTitle,
            configTitle,
            languageState,
            showQrCode,
            fallbackQrState,
            qrState,
            showConfigPanel,
            showImagePanel,
            languageStateB,
            pageTitle,
            posterChangeCount,
            posterItems,
            pricetagItems,
            videoItems,
            imageSelections,
            configSelections,
            imageSelectionsB,
            extraTexts,
            sharePathState,
            videoIntList,
            showPricetagPreview,
            showPosterPreview,
            "pages/shop/share/preview/poster/poster",
            routeParams
        )
    }
}

/**
 * Handles a tap on a video card, with the same select-then-open rule as the other previews.
 */
private fun openVideoPreview(
    data: ShareCarMappedData,
    car: ShareCarSourceCar,
    pageData: ShareCarPageData,
    storage: StorageUtil,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    selectedVideoIndex: MutableIntState,
    sharePathState: MutableState<String>,
    videoIntList: MutableState<List<Int>>,
    isNavigating: MutableState<Boolean>,
    navigate: (String, Map<String, Any>) -> Unit,
    tabIndex: MutableIntState,
    selectedPosterIndex: MutableIntState,
    selectedPricetagIndex: MutableIntState,
    layoutIndex: MutableIntState,
    posterTitle: MutableState<String>,
    videoTitle: MutableState<String>,
    configTitle: MutableState<String>,
    languageState: MutableState<ShareLayoutLanguageCode>,
    showQrCode: MutableState<Boolean>,
    fallbackQrState: MutableState<ShareCarSourceQr>,
    qrState: MutableState<ShareCarSourceQr>,
    showConfigPanel: MutableState<Boolean>,
    showImagePanel: MutableState<Boolean>,
    languageStateB: MutableState<ShareLayoutLanguageCode>,
    pageTitle: MutableState<String>,
    posterChangeCount: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    imageSelections: MutableState<List<ShareCarImageSelection>>,
    configSelections: MutableState<List<ShareCarConfigSelection>>,
    imageSelectionsB: MutableState<List<ShareCarImageSelection>>,
    extraTexts: MutableState<List<String>>,
    showPricetagPreview: MutableState<Boolean>,
    showPosterPreview: MutableState<Boolean>,
    index: Int
) {
    // An out-of-range index, including any index on an empty list, is ignored before the selection
    // changes.
    if (index !in videoItems.value.indices) {
        return
    }
    if (selectedVideoIndex.value != index) {
        selectedVideoIndex.value = index
        return
    }
    // The whole videoItems list is sent together with the tapped index, along with the current
    // share path and videoIntList.
    val payload = buildVideoPreviewPayload(
        videoItems.value,
        data,
        index,
        car,
        pageData.sourceShop,
        sharePathState.value,
        videoIntList.value
    )
    // Uses its own storage key, so it never overwrites a pending poster or pricetag payload.
    if (!storage.put("shareVideoPreviewPayload", payload.toString())) {
        Uni.showFailToast("操作失败")
    } else {
        navigateToChild(
            isNavigating,
            navigate,
            tabIndex,
            selectedPosterIndex,
            selectedPricetagIndex,
            selectedVideoIndex,
            layoutIndex,
            posterTitle,
            videoTitle,
            configTitle,
            languageState,
            showQrCode,
            fallbackQrState,
            qrState,
            showConfigPanel,
            showImagePanel,
            languageStateB,
            pageTitle,
            posterChangeCount,
            posterItems,
            pricetagItems,
            videoItems,
            imageSelections,
            configSelections,
            imageSelectionsB,
            extraTexts,
            sharePathState,
            videoIntList,
            showPricetagPreview,
            showPosterPreview,
            "pages/shop/share/preview/video/video",
            emptyMap()
        )
    }
}

/**
 * Opens the image picker for the poster with the current poster image selections.
 */
private fun openPosterModifyImage(
    storage: StorageUtil,
    imageSelections: MutableState<List<ShareCarImageSelection>>,
    isNavigating: MutableState<Boolean>,
    navigate: (String, Map<String, Any>) -> Unit,
    tabIndex: MutableIntState,
    selectedPosterIndex: MutableIntState,
    selectedPricetagIndex: MutableIntState,
    selectedVideoIndex: MutableIntState,
    layoutIndex: MutableIntState,
    posterTitle: MutableState<String>,
    videoTitle: MutableState<String>,
    configTitle: MutableState<String>,
    languageState: MutableState<ShareLayoutLanguageCode>,
    showQrCode: MutableState<Boolean>,
    fallbackQrState: MutableState<ShareCarSourceQr>,
    qrState: MutableState<ShareCarSourceQr>,
    showConfigPanel: MutableState<Boolean>,
    showImagePanel: MutableState<Boolean>,
    languageStateB: MutableState<ShareLayoutLanguageCode>,
    pageTitle: MutableState<String>,
    posterChangeCount: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    configSelections: MutableState<List<ShareCarConfigSelection>>,
    imageSelectionsB: MutableState<List<ShareCarImageSelection>>,
    extraTexts: MutableState<List<String>>,
    sharePathState: MutableState<String>,
    videoIntList: MutableState<List<Int>>,
    showPricetagPreview: MutableState<Boolean>,
    showPosterPreview: MutableState<Boolean>
) {
    // The poster picker allows between 5 and 20 images. The pricetag picker uses 1 to 20.
    val payload = JSONObject().apply {
        put("mode", "poster")
        put("maxCount", 20)
        put("minCount", 5)
        put("imgList", imageSelections.value.toImageSelectionJsonArray())
    }
    // The payload is written first and the result key is emptied second. This leaves no result
    // from an earlier edit in place. Either failure stops navigation, but a payload already
    // written stays stored.
    if (!storage.put("shareModifyImagePayload", payload.toString())) {
        Uni.showFailToast("操作失败")
    } else if (!storage.put("shareModifyImageResult", "")) {
        Uni.showFailToast("操作失败")
    } else {
        navigateToChild(
            isNavigating,
            navigate,
            tabIndex,
            selectedPosterIndex,
            selectedPricetagIndex,
            selectedVideoIndex,
            layoutIndex,
            posterTitle,
            videoTitle,
            configTitle,
            languageState,
            showQrCode,
            fallbackQrState,
            qrState,
            showConfigPanel,
            showImagePanel,
            languageStateB,
            pageTitle,
            posterChangeCount,
            posterItems,
            pricetagItems,
            videoItems,
            imageSelections,
            configSelections,
            imageSelectionsB,
            extraTexts,
            sharePathState,
            videoIntList,
            showPricetagPreview,
            showPosterPreview,
            "pages/shop/share/modify/img/img",
            emptyMap()
        )
    }
}

/**
 * Opens the config editor. It sends every config the car has (configData) and the current ordered
 * selection (configList).
 */
private fun openPosterModifyConfig(
    car: ShareCarSourceCar,
    storage: StorageUtil,
    configSelections: MutableState<List<ShareCarConfigSelection>>,
    isNavigating: MutableState<Boolean>,
    navigate: (String, Map<String, Any>) -> Unit,
    tabIndex: MutableIntState,
    selectedPosterIndex: MutableIntState,
    selectedPricetagIndex: MutableIntState,
    selectedVideoIndex: MutableIntState,
    layoutIndex: MutableIntState,
    posterTitle: MutableState<String>,
    videoTitle: MutableState<String>,
    configTitle: MutableState<String>,
    languageState: MutableState<ShareLayoutLanguageCode>,
    showQrCode: MutableState<Boolean>,
    fallbackQrState: MutableState<ShareCarSourceQr>,
    qrState: MutableState<ShareCarSourceQr>,
    showConfigPanel: MutableState<Boolean>,
    showImagePanel: MutableState<Boolean>,
    languageStateB: MutableState<ShareLayoutLanguageCode>,
    pageTitle: MutableState<String>,
    posterChangeCount: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    imageSelections: MutableState<List<ShareCarImageSelection>>,
    imageSelectionsB: MutableState<List<ShareCarImageSelection>>,
    extraTexts: MutableState<List<String>>,
    sharePathState: MutableState<String>,
    videoIntList: MutableState<List<Int>>,
    showPricetagPreview: MutableState<Boolean>,
    showPosterPreview: MutableState<Boolean>
) {
    // Names are trimmed before distinct(), so " ABS" and "ABS" merge. The first occurrence keeps
    // its place.
    val uniqueConfigs = car.configList
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
    // Selections without an explicit "off" toggle count as selected.
    val selectedNames = configSelections.value
        .filter { it.toggle != false && it.name.isNotBlank() }
        .map { it.name.trim() }
    // There is one entry per unique car config, and id is its position in uniqueConfigs. order is
    // the 1-based position in selectedNames, or 0 when not selected. Example: uniqueConfigs [A, B,
    // C] and selectedNames [C, A] give A order 2, B order 0 with toggle false, and C order 1.
    val configData = JSONArray().apply {
        uniqueConfigs.forEachIndexed { itemIndex, name ->
            val selectedIndex = selectedNames.indexOf(name)
            put(
                JSONObject()
                    .put("id", itemIndex)
                    .put("name", name)
                    .put("toggle", selectedIndex >= 0)
                    .put("order", if (selectedIndex >= 0) selectedIndex + 1 else 0)
            )
        }
    }
    // Only the first 12 selections are sent, matching maxCount. A selected name the car lacks
    // appears here but not in configData.
    val configList = JSONArray().apply {
        selectedNames.take(12).forEachIndexed { itemIndex, name ->
            put(
                JSONObject()
                    .put(
                        "id",
                        uniqueConfigs.indexOf(name).coerceAtLeast(itemIndex)
                    )
                    .put("name", name)
                    .put("toggle", true)
                    .put("order", itemIndex + 1)
            )
        }
    }
    val payload = JSONObject().apply {
        put("mode", "poster")
        put("maxCount", 12)
        put("configData", configData)
        put("configList", configList)
    }
    // Follows the same order as the image picker: the payload is written, then the result key is
    // emptied. Any failed write shows a toast and does not navigate.
    if (!storage.put("shareModifyConfigPayload", payload.toString())) {
        Uni.showFailToast("操作失败")
    } else if (!storage.put("shareModifyConfigResult", "")) {
        Uni.showFailToast("操作失败")
    } else {
        navigateToChild(
            isNavigating,
            navigate,
            tabIndex,
            selectedPosterIndex,
            selectedPricetagIndex,
            selectedVideoIndex,
            layoutIndex,
            posterTitle,
            videoTitle,
            configTitle,
            languageState,
            showQrCode,
            fallbackQrState,
            qrState,
            showConfigPanel,
            showImagePanel,
            languageStateB,
            pageTitle,
            posterChangeCount,
            posterItems,
            pricetagItems,
            videoItems,
            imageSelections,
            configSelections,
            imageSelectionsB,
            extraTexts,
            sharePathState,
            videoIntList,
            showPricetagPreview,
            showPosterPreview,
            "pages/shop/share/modify/config/config",
            emptyMap()
        )
    }
}

/**
 * Opens the image picker for one pricetag. With no current pricetag, nothing is stored and nothing
 * opens.
 */
private fun openPricetagModifyImage(
    currentPricetag: ShareCarPricetagPreviewItem?,
    pageData: ShareCarPageData,
    storage: StorageUtil,
    isNavigating: MutableState<Boolean>,
    navigate: (String, Map<String, Any>) -> Unit,
    tabIndex: MutableIntState,
    selectedPosterIndex: MutableIntState,
    selectedPricetagIndex: MutableIntState,
    selectedVideoIndex: MutableIntState,
    layoutIndex: MutableIntState,
    posterTitle: MutableState<String>,
    videoTitle: MutableState<String>,
    configTitle: MutableState<String>,
    languageState: MutableState<ShareLayoutLanguageCode>,
    showQrCode: MutableState<Boolean>,
    fallbackQrState: MutableState<ShareCarSourceQr>,
    qrState: MutableState<ShareCarSourceQr>,
    showConfigPanel: MutableState<Boolean>,
    showImagePanel: MutableState<Boolean>,
    languageStateB: MutableState<ShareLayoutLanguageCode>,
    pageTitle: MutableState<String>,
    posterChangeCount: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    imageSelections: MutableState<List<ShareCarImageSelection>>,
    configSelections: MutableState<List<ShareCarConfigSelection>>,
    imageSelectionsB: MutableState<List<ShareCarImageSelection>>,
    extraTexts: MutableState<List<String>>,
    sharePathState: MutableState<String>,
    videoIntList: MutableState<List<Int>>,
    showPricetagPreview: MutableState<Boolean>,
    showPosterPreview: MutableState<Boolean>
) {
    currentPricetag ?: return
    val payload = JSONObject().apply {
        put("mode", "pricetag")
        put("maxCount", 20)
        // At least one image is required here, unlike the poster minimum of 5.
        put("minCount", 1)
        put(
            "imgList",
            (currentPricetag.imageSelections ?: pageData.imageUrls.toShareCarImageSelections())
                .toImageSelectionJsonArray()
        )
    }
    // Shares the image picker keys with the poster flow, so this payload replaces any poster image
    // payload still stored.
    if (!storage.put("shareModifyImagePayload", payload.toString())) {
        Uni.showFailToast("操作失败")
    } else if (!storage.put("shareModifyImageResult", "")) {
        Uni.showFailToast("操作失败")
    } else {
        navigateToChild(
            isNavigating,
            navigate,
            tabIndex,
            selectedPosterIndex,
            selectedPricetagIndex,
            selectedVideoIndex,
            layoutIndex,
            posterTitle,
            videoTitle,
            configTitle,
            languageState,
            showQrCode,
            fallbackQrState,
            qrState,
            showConfigPanel,
            showImagePanel,
            languageStateB,
            pageTitle,
            posterChangeCount,
            posterItems,
            pricetagItems,
            videoItems,
            imageSelections,
            configSelections,
            imageSelectionsB,
            extraTexts,
            sharePathState,
            videoIntList,
            showPricetagPreview,
            showPosterPreview,
            "pages/shop/share/modify/img/img",
            emptyMap()
        )
    }
}
