package cn.valrorio.shop.pages.shop.share.car

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarVideoPreviewItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Event name passed to the cropper page. Whatever listens for the cropped background must use this
 * same string.
 */
const val SHARE_VIDEO_CUSTOM_BG_CROP_EVENT = "share-video-custom-bg-crop"

/**
 * Opens the video image editor with the current video image selections. Every page state holder is
 * passed through unchanged to the navigation call.
 */
private fun openVideoModifyImage(
    storage: StorageUtil,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
    currentTab: MutableIntState,
    selectedPosterId: MutableIntState,
    selectedPricetagId: MutableIntState,
    selectedVideoId: MutableIntState,
    previewIndex: MutableIntState,
    shareTitle: MutableState<String>,
    shareContent: MutableState<String>,
    sharePrice: MutableState<String>,
    posterLanguage: MutableState<ShareLayoutLanguageCode>,
    showPosterQr: MutableState<Boolean>,
    posterQr: MutableState<ShareCarSourceQr>,
    videoQr: MutableState<ShareCarSourceQr>,
    showVideoQr: MutableState<Boolean>,
    showVideoPrice: MutableState<Boolean>,
    videoLanguage: MutableState<ShareLayoutLanguageCode>,
    videoTitle: MutableState<String>,
    videoTemplateId: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    videoSubtitles: MutableState<List<String>>,
    audioUrl: MutableState<String>,
    audioPoints: MutableState<List<Int>>,
    videoMuted: MutableState<Boolean>,
    snapshotSaved: MutableState<Boolean>,
) {
    val layerData = JSONObject()
    layerData.put("mode", "video")
    // The image editor is told to accept between 5 and 20 images for a video.
    layerData.put("maxCount", 20)
    layerData.put("minCount", 5)
    layerData.put("imgList", videoImageSelections.value.toImageSelectionJsonArray())
    val payload = layerData.toString()
    // Both writes must succeed before navigating. The result slot is reset to "" alongside the
    // payload. Because of the short-circuit, a failed payload write leaves the result slot
    // untouched, and the page is not opened.
    if (!storage.put("shareModifyImagePayload", payload) || !storage.put("shareModifyImageResult", "")) {
        Uni.showFailToast("操作失败")
        return
    }
    shopShareCarPageNavigateToChild(
        loading,
        onNavigate,
        currentTab,
        selectedPosterId,
        selectedPricetagId,
        selectedVideoId,
        previewIndex,
        shareTitle,
        shareContent,
        sharePrice,
        posterLanguage,
        showPosterQr,
        posterQr,
        videoQr,
        showVideoQr,
        showVideoPrice,
        videoLanguage,
        videoTitle,
        videoTemplateId,
        posterItems,
        pricetagItems,
        videoItems,
        posterImageSelections,
        posterConfigSelections,
        videoImageSelections,
        videoSubtitles,
        audioUrl,
        audioPoints,
        videoMuted,
        snapshotSaved,
        "pages/shop/share/modify/img/img",
        emptyMap(),
    )
}

/**
 * Opens the audio editor seeded with the current audio URL and points.
 */
private fun openVideoModifyAudio(
    storage: StorageUtil,
    audioUrl: MutableState<String>,
    audioPoints: MutableState<List<Int>>,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
    currentTab: MutableIntState,
    selectedPosterId: MutableIntState,
    selectedPricetagId: MutableIntState,
    selectedVideoId: MutableIntState,
    previewIndex: MutableIntState,
    shareTitle: MutableState<String>,
    shareContent: MutableState<String>,
    sharePrice: MutableState<String>,
    posterLanguage: MutableState<ShareLayoutLanguageCode>,
    showPosterQr: MutableState<Boolean>,
    posterQr: MutableState<ShareCarSourceQr>,
    videoQr: MutableState<ShareCarSourceQr>,
    showVideoQr: MutableState<Boolean>,
    showVideoPrice: MutableState<Boolean>,
    videoLanguage: MutableState<ShareLayoutLanguageCode>,
    videoTitle: MutableState<String>,
    videoTemplateId: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoSubtitles: MutableState<List<String>>,
    videoMuted: MutableState<Boolean>,
    snapshotSaved: MutableState<Boolean>,
) {
    val layerData = JSONObject()
    layerData.put("audioUrl", audioUrl.value)
    // The points are sent as a JSON array of ints in their current order.
    layerData.put("audioPoints", JSONArray(audioPoints.value))
    val payload = layerData.toString()
    // Same pattern as the image editor: the payload and an emptied result slot must both be
    // stored, or a toast is shown and navigation is skipped.
    if (!storage.put("shareModifyAudioPayload", payload) || !storage.put("shareModifyAudioResult", "")) {
        Uni.showFailToast("操作失败")
        return
    }
    shopShareCarPageNavigateToChild(
        loading,
        onNavigate,
        currentTab,
        selectedPosterId,
        selectedPricetagId,
        selectedVideoId,
        previewIndex,
        shareTitle,
        shareContent,
        sharePrice,
        posterLanguage,
        showPosterQr,
        posterQr,
        videoQr,
        showVideoQr,
        showVideoPrice,
        videoLanguage,
        videoTitle,
        videoTemplateId,
        posterItems,
        pricetagItems,
        videoItems,
        posterImageSelections,
        posterConfigSelections,
        videoImageSelections,
        videoSubtitles,
        audioUrl,
        audioPoints,
        videoMuted,
        snapshotSaved,
        "pages/shop/share/modify/audio/audio",
        emptyMap(),
    )
}

/**
 * Lets the user pick one image and opens the cropper with it as a custom video background. Nothing
 * is stored; the picked URL travels as a route parameter.
 */
private fun openVideoCustomBgCropper(
    loading: MutableState<Boolean>,
    currentTab: MutableIntState,
    selectedPosterId: MutableIntState,
    selectedPricetagId: MutableIntState,
    selectedVideoId: MutableIntState,
    previewIndex: MutableIntState,
    shareTitle: MutableState<String>,
    shareContent: MutableState<String>,
    sharePrice: MutableState<String>,
    posterLanguage: MutableState<ShareLayoutLanguageCode>,
    showPosterQr: MutableState<Boolean>,
    posterQr: MutableState<ShareCarSourceQr>,
    videoQr: MutableState<ShareCarSourceQr>,
    showVideoQr: MutableState<Boolean>,
    showVideoPrice: MutableState<Boolean>,
    videoLanguage: MutableState<ShareLayoutLanguageCode>,
    videoTitle: MutableState<String>,
    videoTemplateId: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoSubtitles: MutableState<List<String>>,
    audioUrl: MutableState<String>,
    audioPoints: MutableState<List<Int>>,
    onNavigate: (String, Map<String, Any>) -> Unit,
    videoMuted: MutableState<Boolean>,
    snapshotSaved: MutableState<Boolean>,
) {
    // The page state is saved before the picker opens. The cancel path below returns without
    // saving again.
    shopShareCarPageSavePageSnapshot(
        currentTab,
        selectedPosterId,
        selectedPricetagId,
        selectedVideoId,
        previewIndex,
        shareTitle,
        shareContent,
        sharePrice,
        posterLanguage,
        showPosterQr,
        posterQr,
        videoQr,
        showVideoQr,
        showVideoPrice,
        videoLanguage,
        videoTitle,
        videoTemplateId,
        posterItems,
        pricetagItems,
        videoItems,
        posterImageSelections,
        posterConfigSelections,
        videoImageSelections,
        videoSubtitles,
        audioUrl,
        audioPoints,
    )
    // Loading stays on while the picker is open. A cancelled or empty pick turns it off here. A
    // successful pick hands it to the navigation call.
    loading.value = true
    Uni.chooseImage(1) { uris ->
        val raw = uris.firstOrNull()?.trim().orEmpty()
        if (raw.isBlank()) {
            loading.value = false
            return@chooseImage
        }
        shopShareCarPageNavigateToChild(
            loading,
            onNavigate,
            currentTab,
            selectedPosterId,
            selectedPricetagId,
            selectedVideoId,
            previewIndex,
            shareTitle,
            shareContent,
            sharePrice,
            posterLanguage,
            showPosterQr,
            posterQr,
            videoQr,
            showVideoQr,
            showVideoPrice,
            videoLanguage,
            videoTitle,
            videoTemplateId,
            posterItems,
            pricetagItems,
            videoItems,
            posterImageSelections,
            posterConfigSelections,
            videoImageSelections,
            videoSubtitles,
            audioUrl,
            audioPoints,
            videoMuted,
            snapshotSaved,
            "pages/shop/share/modify/cropper/cropper",
            mapOf(
                "url" to raw,
                "event" to SHARE_VIDEO_CUSTOM_BG_CROP_EVENT,
                "width" to 750,
                "height" to 1500,
                "imgW" to 750,
                "imgH" to 1500,
            ),
        )
    }
}

/**
 * Builds the price tag config editor payload from the car's config names and the item's own or
 * default selections, then opens the editor.
 */
private fun openPricetagModifyConfig(
    item: ShareCarPricetagPreviewItem?,
    car: ShareCarSourceCar,
    defaultConfigSelections: List<ShareCarConfigSelection>,
    storage: StorageUtil,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
    currentTab: MutableIntState,
    selectedPosterId: MutableIntState,
    selectedPricetagId: MutableIntState,
    selectedVideoId: MutableIntState,
    previewIndex: MutableIntState,
    shareTitle: MutableState<String>,
    shareContent: MutableState<String>,
    sharePrice: MutableState<String>,
    posterLanguage: MutableState<ShareLayoutLanguageCode>,
    showPosterQr: MutableState<Boolean>,
    posterQr: MutableState<ShareCarSourceQr>,
    videoQr: MutableState<ShareCarSourceQr>,
    showVideoQr: MutableState<Boolean>,
    showVideoPrice: MutableState<Boolean>,
    videoLanguage: MutableState<ShareLayoutLanguageCode>,
    videoTitle: MutableState<String>,
    videoTemplateId: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoSubtitles: MutableState<List<String>>,
    audioUrl: MutableState<String>,
    audioPoints: MutableState<List<Int>>,
    videoMuted: MutableState<Boolean>,
    snapshotSaved: MutableState<Boolean>,
) {
    // Without a price tag item nothing is stored and no page is opened.
    if (item == null) return
    // Trimmed, non-blank and de-duplicated, so each name's index here is a stable id used in both
    // arrays below.
    val sourceNames = car.configList
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
    // A null configSelections falls back to the defaults. A null toggle counts as selected, and
    // only an explicit false drops an entry. Names are trimmed only after the blank check.
    val selectedNames = (item.configSelections ?: defaultConfigSelections)
        .filter { it.toggle != false && it.name.isNotBlank() }
        .map { it.name.trim() }
    // Every source config, with its 1-based position among the selected ones (0 when not selected).
    val configDataJson = JSONArray()
    sourceNames.forEachIndexed { index, name ->
        val order = selectedNames.indexOf(name).let { if (it >= 0) it + 1 else 0 }
        configDataJson.put(
            JSONObject()
                .put("id", index)
                .put("name", name)
                .put("toggle", order > 0)
                .put("order", order),
        )
    }
    val configListJson = JSONArray()
    // Only the first 12 selected names are sent, matching the maxCount of 12 below.
    selectedNames.take(12).forEachIndexed { index, name ->
        configListJson.put(
            JSONObject()
                .put("id", sourceNames.indexOf(name).coerceAtLeast(index))
                .put("name", name)
                .put("toggle", true)
                .put("order", index + 1),
        )
    }
    val layerData = JSONObject()
    layerData.put("mode", "pricetag")
    layerData.put("maxCount", 12)
    layerData.put("configData", configDataJson)
    layerData.put("configList", configListJson)
    val payload = layerData.toString()
    // Both keys must be written before the config page opens. A failed payload write skips the
    // result reset and the navigation.
    if (!storage.put("shareModifyConfigPayload", payload) || !storage.put("shareModifyConfigResult", "")) {
        Uni.showFailToast("操作失败")
        return
    }
    shopShareCarPageNavigateToChild(
        loading,
        onNavigate,
        currentTab,
        selectedPosterId,
        selectedPricetagId,
        selectedVideoId,
        previewIndex,
        shareTitle,
        shareContent,
        sharePrice,
        posterLanguage,
        showPosterQr,
        posterQr,
        videoQr,
        showVideoQr,
        showVideoPrice,
        videoLanguage,
        videoTitle,
        videoTemplateId,
        posterItems,
        pricetagItems,
        videoItems,
        posterImageSelections,
        posterConfigSelections,
        videoImageSelections,
        videoSubtitles,
        audioUrl,
        audioPoints,
        videoMuted,
        snapshotSaved,
        "pages/shop/share/modify/config/config",
        emptyMap(),
    )
}

/**
 * Stores the base payload for batch poster download from the selected poster, the current
 * selections and the source shop, then opens the download page.
 */
private fun openPosterBatchDownload(
    storage: StorageUtil,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterId: MutableIntState,
    data: ShareCarPageData,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    loading: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
    currentTab: MutableIntState,
    selectedPricetagId: MutableIntState,
    selectedVideoId: MutableIntState,
    previewIndex: MutableIntState,
    shareTitle: MutableState<String>,
    shareContent: MutableState<String>,
    sharePrice: MutableState<String>,
    posterLanguage: MutableState<ShareLayoutLanguageCode>,
    showPosterQr: MutableState<Boolean>,
    posterQr: MutableState<ShareCarSourceQr>,
    videoQr: MutableState<ShareCarSourceQr>,
    showVideoQr: MutableState<Boolean>,
    showVideoPrice: MutableState<Boolean>,
    videoLanguage: MutableState<ShareLayoutLanguageCode>,
    videoTitle: MutableState<String>,
    videoTemplateId: MutableIntState,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoSubtitles: MutableState<List<String>>,
    audioUrl: MutableState<String>,
    audioPoints: MutableState<List<Int>>,
    videoMuted: MutableState<Boolean>,
    snapshotSaved: MutableState<Boolean>,
) {
    // Falls back to the first poster when the selected id is not in the list.
    val selectedIndex = posterItems.value.indexOfFirst { it.id == selectedPosterId.intValue }.coerceAtLeast(0)
    // indexOfFirst gives -1 for an unknown id, which is coerced to 0. An empty list still yields
    // null here, so the template below becomes JSON null and fuzzyPriceType becomes 0.
    val selectedPoster = posterItems.value.getOrNull(selectedIndex)
    val layerData = JSONObject()
    layerData.put("mode", "poster")
    layerData.put("userId", userService.user.userId)
    // A store id of 0 or less on the source shop is treated as missing, and the id from
    // shopService is used instead.
    layerData.put("storeId", data.sourceShop.storeId.takeIf { it > 0L } ?: shopService.storeId)
    layerData.put("shareName", data.sourceShop.storeName)
    layerData.put("fuzzyPriceType", selectedPoster?.fuzzyIndex ?: 0)
    layerData.putRouteValue("posterTemplate", selectedPoster?.toPreviewJson() ?: JSONObject.NULL)
    // In poster mode no price tag template is sent; the key is always present with a JSON null
    // value.
    layerData.putRouteValue("pricetagTemplate", JSONObject.NULL)
    layerData.putRouteValue("imageSelections", posterImageSelections.value.toImageSelectionJsonArray())
    layerData.putRouteValue("configSelections", posterConfigSelections.value.toConfigJsonArray())
    layerData.putRouteValue("shopData", data.sourceShop.toPreviewJson())
    val basePayload = layerData.toString()
    // Unlike the editor openers, only the base payload is written here, and no result slot is
    // cleared before navigating.
    if (!storage.put("shareBatchDownloadBasePayload", basePayload)) {
        Uni.showFailToast("分享信息获取失败")
        return
    }
    shopShareCarPageNavigateToChild(
        loading,
        onNavigate,
        currentTab,
        selectedPosterId,
        selectedPricetagId,
        selectedVideoId,
        previewIndex,
        shareTitle,
        shareContent,
        sharePrice,
        posterLanguage,
        showPosterQr,
        posterQr,
        videoQr,
        showVideoQr,
        showVideoPrice,
        videoLanguage,
        videoTitle,
        videoTemplateId,
        posterItems,
        pricetagItems,
        videoItems,
        posterImageSelections,
        posterConfigSelections,
        videoImageSelections,
        videoSubtitles,
        audioUrl,
        audioPoints,
        videoMuted,
        snapshotSaved,
        "pages/shop/share/preview/download/cars",
        emptyMap(),
    )
}
