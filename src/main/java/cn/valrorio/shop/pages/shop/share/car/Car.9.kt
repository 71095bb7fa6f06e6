package cn.valrorio.shop.pages.shop.share.car

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarVideoPreviewItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val shareCarLogger = Logger("ShareCar")

/**
 * Stores the batch-download base payload, then opens the cars download page. With no item, the
 * page-level images and config selections are used.
 */
private fun openPricetagBatchDownload(
    item: ShareCarPricetagPreviewItem?,
    storage: StorageUtil,
    shareData: ShareCarPageData,
    configSelections: List<ShareCarConfigSelection>,
    loading: MutableState<Boolean>,
    navigate: (String, Map<String, Any?>) -> Unit,
    selectedTabIndex: MutableIntState,
    selectedPosterIndex: MutableIntState,
    selectedPricetagIndex: MutableIntState,
    selectedVideoIndex: MutableIntState,
    selectedImageIndex: MutableIntState,
    posterTemplateText: MutableState<String>,
    pricetagTemplateText: MutableState<String>,
    shareTitle: MutableState<String?>,
    contentLanguage: MutableState<ShareLayoutLanguageCode>,
    showShareHeader: MutableState<Boolean>,
    sourceQrCodePosition: MutableState<ShareCarSourceQr>,
    previewQrCodePosition: MutableState<ShareCarSourceQr>,
    qrCodeVisible: MutableState<Boolean>,
    showVideoButton: MutableState<Boolean>,
    camouflageLanguage: MutableState<ShareLayoutLanguageCode>,
    requestedSellStatus: MutableState<String?>,
    captureRequestId: MutableIntState,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    pricetagConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoCustomBgUrls: MutableState<List<String>>,
    videoAudioUrl: MutableState<String>,
    videoAudioPoints: MutableState<List<Int>>,
    previewData: MutableState<Boolean>,
    previewRequested: MutableState<Boolean>
) {
    val payload = JSONObject().apply {
        put("mode", "pricetag")
        put("userId", userService.user.userId)
        // Falls back to the current shop when the source store id is 0 or negative.
        put("storeId", shareData.sourceShop.storeId.takeIf { it > 0L } ?: shopService.storeId)
        put("shareName", shareData.sourceShop.storeName)
        // Defaults to 0 when there is no item.
        put("fuzzyPriceType", item?.fuzzyIndex ?: 0)
        putRouteValue("posterTemplate", JSONObject.NULL)
        putRouteValue("pricetagTemplate", item?.let(::toPreviewJson) ?: JSONObject.NULL)
        putRouteValue("imageSelections", item?.imageSelections?.toImageSelectionJsonArray() ?: shareData.imageUrls.toShareCarImageSelections().toImageSelectionJsonArray())
        putRouteValue("configSelections", item?.configSelections?.toConfigJsonArray() ?: configSelections.toConfigJsonArray())
        putRouteValue("shopData", toPreviewJson(shareData.sourceShop))
    }
    // Navigation happens only after the payload is stored. If the write fails, the download page
    // is never opened.
    if (!storage.put("shareBatchDownloadBasePayload", payload.toString())) {
        Uni.showFailToast("分享信息获取失败")
        return
    }
    navigateToChild(
        loading = loading,
        navigate = navigate,
        selectedTabIndex = selectedTabIndex,
        selectedPosterIndex = selectedPosterIndex,
        selectedPricetagIndex = selectedPricetagIndex,
        selectedVideoIndex = selectedVideoIndex,
        selectedImageIndex = selectedImageIndex,
        posterTemplateText = posterTemplateText,
        pricetagTemplateText = pricetagTemplateText,
        shareTitle = shareTitle,
        contentLanguage = contentLanguage,
        showShareHeader = showShareHeader,
        sourceQrCodePosition = sourceQrCodePosition,
        previewQrCodePosition = previewQrCodePosition,
        qrCodeVisible = qrCodeVisible,
        showVideoButton = showVideoButton,
        camouflageLanguage = camouflageLanguage,
        requestedSellStatus = requestedSellStatus,
        captureRequestId = captureRequestId,
        posterItems = posterItems,
        pricetagItems = pricetagItems,
        videoItems = videoItems,
        posterImageSelections = posterImageSelections,
        pricetagConfigSelections = pricetagConfigSelections,
        videoImageSelections = videoImageSelections,
        videoCustomBgUrls = videoCustomBgUrls,
        videoAudioUrl = videoAudioUrl,
        videoAudioPoints = videoAudioPoints,
        previewData = previewData,
        previewRequested = previewRequested,
        route = "pages/shop/share/preview/download/cars",
        emptyMap()
    )
}

/**
 * Saves a custom video background, refreshes the URL list, and selects the saved entry.
 */
private fun saveVideoCustomBg(
    scope: CoroutineScope,
    shareData: ShareCarPageData,
    selectedVideo: MutableIntState,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    videoCustomBgUrls: MutableState<List<String>>,
    rawBgUrl: String
) {
    val bgUrl = rawBgUrl.trim()
    // A blank URL returns before any loading indicator is shown.
    if (bgUrl.isBlank()) return
    scope.launch {
        try {
            Uni.showLoading("正在保存...")
            // A non-positive user id falls back to the runtime user id.
            val userId = userService.user.userId.takeIf { it > 0L } ?: userService.runtimeUserId
            val response = withContext(Dispatchers.IO) {
                fetchCustomBgResponse(userId, shareData, bgUrl)
            }
            if (responseCode(response) == 200) {
                // Read before the URL list is replaced, so it reflects the old selection.
                val previousIndex = selectedVideoIndex(selectedVideo)
                // Custom backgrounds follow the built-in video items in the list.
                val baseCount = (videoItemsOf(videoItems).size - videoCustomBgUrlsOf(videoCustomBgUrls).size).coerceAtLeast(0)
                val refreshed = requestVideoCustomBgUrls(shareData.sourceCar.sbId)
                // An empty refresh falls back to appending the URL to the local list. Duplicates
                // are dropped in both branches.
                val nextUrls = if (refreshed.isEmpty()) {
                    (videoCustomBgUrlsOf(videoCustomBgUrls) + bgUrl).distinct()
                } else {
                    refreshed.distinct()
                }
                val index = nextUrls.indexOf(bgUrl)
                setVideoCustomBgUrls(videoCustomBgUrls, nextUrls)
                // If the saved URL is missing from the new list, the earlier selection is kept.
                setSelectedVideoIndex(selectedVideo, if (index >= 0) baseCount + index else previousIndex)
            } else {
                Uni.showFailToast("分享信息获取失败")
            }
        } catch (e: Exception) {
            shareCarLogger.error("[ShareCar] save video custom bg failed", e.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // Runs on success, on a non-200 response, and on an exception, so the loading
            // indicator never stays up.
            Uni.hideLoading()
        }
    }
}

/**
 * Applies the image, audio and config results left in storage by the modify pages. Each result is
 * applied once, and then any pending cropped video background is saved.
 */
private fun consumeModifyResults(
    storage: StorageUtil,
    posterImageSelections: MutableState<List<ShareCarImageSelection>>,
    pricetagItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    selectedPricetagIndex: MutableIntState,
    videoImageSelections: MutableState<List<ShareCarImageSelection>>,
    videoAudioUrl: MutableState<String>,
    videoAudioPoints: MutableState<List<Int>>,
    pricetagConfigSelections: List<ShareCarConfigSelection>,
    posterConfigSelections: MutableState<List<ShareCarConfigSelection>>,
    shareData: ShareCarPageData,
    scope: CoroutineScope,
    selectedTabIndex: MutableIntState,
    pagerState: PagerState,
    selectedVideoIndex: MutableIntState,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    videoCustomBgUrls: MutableState<List<String>>
) {
    val imageResult = storage.getSync("shareModifyImageResult", "").asString()
    if (imageResult.isNotBlank()) {
        // The stored result is cleared before parsing. Each result is applied at most once, and a
        // malformed one is dropped rather than read again.
        storage.put("shareModifyImageResult", "")
        runCatching { JSONObject(imageResult) }.getOrNull()?.let { payload ->
            val images = payload.opt("imgList").asShareCarImageSelections()
            when (payload.optString("mode")) {
                "poster" -> if (images.isNotEmpty()) {
                    setPosterImageSelections(posterImageSelections, images)
                }
                "pricetag" -> if (images.isNotEmpty()) {
                    updateSelectedPricetagItem(pricetagItems, selectedPricetagIndex) { item ->
                        item.copy(imageSelections = images)
                    }
                }
                "video" -> if (images.isNotEmpty()) {
                    setVideoImageSelections(videoImageSelections, images)
                }
            }
        }
    }
    val audioResult = storage.getSync("shareModifyAudioResult", "").asString()
    if (audioResult.isNotBlank()) {
        storage.put("shareModifyAudioResult", "")
        runCatching { JSONObject(audioResult) }.getOrNull()?.let { payload ->
            setAudioUrl(videoAudioUrl, payload.optString("audioUrl").ifBlank { "https://download.vendor.example/poster/video/mic/bgm-10.mp3" })
            setAudioPoints(videoAudioPoints, payload.opt("audioPoints").asVideoAudioPoints())
        }
    }
    val configResult = storage.getSync("shareModifyConfigResult", "").asString()
    if (configResult.isNotBlank()) {
        storage.put("shareModifyConfigResult", "")
        runCatching { JSONObject(configResult) }.getOrNull()?.let { payload ->
            applyModifyConfigResult(
                pricetagConfigSelections,
                pricetagItems,
                posterConfigSelections,
                payload.optString("mode", "poster"),
                payload.opt("configList")
            )
        }
    }
    // A cropped custom background arrives as a sticky event: show the video tab and save it.
    EventUtil.consumeSticky("share-video-custom-bg-crop")?.asString()?.ifBlank { null }?.let { bgUrl ->
        val videoIndex = shareData.tabs.indexOfFirst { it.key == "video" }
        // The tab only switches when a video tab exists and is not already selected. The
        // background is saved even without a video tab.
        if (videoIndex >= 0 && selectedTabIndex(selectedTabIndex) != videoIndex) {
            setSelectedTabIndex(selectedTabIndex, videoIndex)
            scope.launch { pagerState.scrollToPage(videoIndex) }
        }
        saveVideoCustomBg(
            scope = scope,
            shareData = shareData,
            selectedVideo = selectedVideoIndex,
            videoItems = videoItems,
            videoCustomBgUrls = videoCustomBgUrls,
            rawBgUrl = bgUrl
        )
    }
}
