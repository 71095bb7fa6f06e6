package cn.valrorio.shop.pages.shop.share.car

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.share.preview.video.generateAndSaveSharePreviewVideo
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarSourceShop
import cn.valrorio.shop.services.ShareCarVideoPreviewItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Must be initialised before any catch block here runs. Otherwise logging an error throws
 * `UninitializedPropertyAccessException` inside the catch.
 */
private lateinit var shareCarLogger: Logger

// Preview image: first selected non-blank image, else first non-blank image, else the item's own image.
fun modifyPricetagItem(list: List<ShareCarImageSelection>, item: ShareCarPricetagPreviewItem): ShareCarPricetagPreviewItem {
    // A null `selected` counts as selected. Only an explicit false skips an entry, and blank URLs
    // never qualify. For example, [{selected=false,"a"},{selected=null,"b"}] picks "b".
    val selection = list.firstOrNull { it.selected != false && it.url.isNotBlank() }
    val previewImage = selection?.url ?: list.firstOrNull { it.url.isNotBlank() }?.url ?: item.imageUrl
    return item.copy(imageUrl = previewImage, imageSelections = list)
}


private fun downloadSelectedVideo(
    data: ShareCarMappedData,
    car0: ShareCarSourceCar,
    page: ShareCarPageData,
    scope: CoroutineScope,
    videoDownloading: MutableState<Boolean>,
    videoItems0: MutableState<List<ShareCarVideoPreviewItem>>,
    selectedVideoIndex0: MutableIntState,
    videoTitle0: MutableState<String>,
    selectedVideoIds0: MutableState<List<Int>>,
    appCtx: Context,
) {
    // Returns silently while a download is in progress. The flag is cleared only in the
    // coroutine's `finally`.
    if (isVideoDownloading(videoDownloading)) return
    if (videoItems(videoItems0).isEmpty()) {
        Uni.showFailToast("下载失败")
        return
    }
    // The payload is built before launching, so it captures the items, index, title and ids as
    // they are at call time. Later state changes do not alter the running job.
    val selectedIndex = selectedVideoIndex(selectedVideoIndex0).coerceInList(videoItems(videoItems0))
    val previewPayload = buildVideoPreviewPayload(
        items = videoItems(videoItems0),
        renderData = data,
        selectedIndex = selectedIndex,
        car = car0,
        shop = page.sourceShop,
        title = videoTitle(videoTitle0),
        selectedSbIds = selectedVideoIds(selectedVideoIds0),
    )
    scope.launch {
        setVideoDownloading(videoDownloading, true)
        Uni.showLoading("正在生成视频...")
        try {
            val ok = generateAndSaveSharePreviewVideo(
                context = appCtx.applicationContext,
                input = previewPayload,
            )
            if (ok) {
                Uni.showSuccessToast("视频已保存")
            } else {
                Uni.showFailToast("下载失败")
            }
        } catch (e: Exception) {
            // Only the message is logged, and a null message becomes an empty string.
            shareCarLogger.error("[ShareCar] download video failed", e.message.orEmpty())
            Uni.showFailToast("下载失败")
        } finally {
            Uni.hideLoading()
            setVideoDownloading(videoDownloading, false)
        }
    }
}

private fun saveCurrentTemplateImage(
    scope: CoroutineScope,
    templateDownloading: MutableState<Boolean>,
    appCtx: Context,
    cssData: PosterCssData,
    filePrefix: String,
    successText: String,
) {
    if (isTemplateDownloading(templateDownloading)) return
    scope.launch {
        setTemplateDownloading(templateDownloading, true)
        Uni.showLoading("正在下载...")
        try {
            // Only the path resolution runs on the IO dispatcher. The album save and the toasts
            // run on the scope's dispatcher.
            val filePath = withContext(Dispatchers.IO) {
                resolveTemplateFilePath(appCtx, cssData, filePrefix)
            }
            // A blank path is treated as a failed save without attempting the album write.
            val saved = if (filePath.isNotBlank()) {
                saveShareCarImageToAlbumAwait(filePath)
            } else {
                false
            }
            if (saved) {
                Uni.showSuccessToast(successText)
            } else {
                Uni.showFailToast("下载失败")
            }
        } catch (e: Exception) {
            shareCarLogger.error("[ShareCar] download template image failed", e.message.orEmpty())
            Uni.showFailToast("下载失败")
        } finally {
            Uni.hideLoading()
            setTemplateDownloading(templateDownloading, false)
        }
    }
}

private fun downloadCurrentPoster(
    car0: ShareCarSourceCar,
    posterItems0: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterId0: MutableIntState,
    videoHighExample: String,
    videoHighExampleExt: String,
    imageSelections0: MutableState<List<ShareCarImageSelection>>,
    configSelections0: MutableState<List<ShareCarConfigSelection>>,
    configItems: List<ShareCarConfigSelection>,
    page: ShareCarPageData,
    previewSourceShop: ShareCarSourceShop?,
    previewSourceQr: MutableState<ShareCarSourceQr>,
    shareCarSourceQr: MutableState<ShareCarSourceQr>,
    scope: CoroutineScope,
    templateDownloading: MutableState<Boolean>,
    appCtx: Context,
) {
    // `indexOfFirst` returns -1 when no poster has the selected id, and `coerceAtLeast(0)` turns
    // that into the first poster. So `selectedPoster` is null only when the list is empty.
    val chosen = posterItems(posterItems0).indexOfFirst { it.id == selectedPosterId(selectedPosterId0) }.coerceAtLeast(0)
    val selectedPoster = posterItems(posterItems0).getOrNull(chosen)
    if (selectedPoster == null) {
        Uni.showFailToast("模板数据异常")
        return
    }
    val selectedPosterQr = selectedPoster.fuzzyQr.asShareCarSourceQrFromJson()
    // A `fuzzyIndex` of 0 renders with a null qr, and any other value uses the parsed qr. The JSON
    // is parsed in both cases.
    val selectedPosterShop = if (selectedPoster.fuzzyIndex == 0) null else selectedPosterQr
    val ownRenderData = renderDataFor(
        shopItems = configItems,
        data = page,
        sourceShop = previewSourceShop,
        previewQr = previewSourceQr,
        shareQr = shareCarSourceQr,
        car = posterRenderCar(
            videoHighExample = videoHighExample,
            car0 = car0,
            videoHighExampleExt = videoHighExampleExt,
            fuzzyIndex = selectedPoster.fuzzyIndex,
        ),
        pricetagMode = false,
        imageSelection = imageSelections(imageSelections0),
        configSelection = configSelections(configSelections0),
        qr = selectedPosterShop,
    )
    val cssData = selectedPoster.buildShareCarDownloadCssData(ownRenderData, "poster")
    saveCurrentTemplateImage(
        scope = scope,
        templateDownloading = templateDownloading,
        appCtx = appCtx,
        cssData = cssData,
        filePrefix = "share_car_poster_${car0.sbId}_${selectedPoster.id}",
        successText = "拼图已保存",
    )
}

private fun downloadCurrentPricetag(
    selectedPricetag: ShareCarPricetagPreviewItem?,
    page: ShareCarPageData,
    configItems: List<ShareCarConfigSelection>,
    car0: ShareCarSourceCar,
    videoHighExample: String,
    videoHighExampleExt: String,
    previewSourceShop: ShareCarSourceShop?,
    previewSourceQr: MutableState<ShareCarSourceQr>,
    shareCarSourceQr: MutableState<ShareCarSourceQr>,
    selectedPricetagId0: MutableIntState,
    scope: CoroutineScope,
    templateDownloading: MutableState<Boolean>,
    appCtx: Context,
) {
    val item = selectedPricetag ?: run {
        Uni.showFailToast("模板数据异常")
        return
    }
    val pricetagQr = item.fuzzyQr.asShareCarSourceQrFromJson()
    val pricetagShop = if (item.fuzzyIndex == 0) null else pricetagQr
    val ownRenderData = renderDataFor(
        shopItems = configItems,
        data = page,
        sourceShop = previewSourceShop,
        previewQr = previewSourceQr,
        shareQr = shareCarSourceQr,
        car = pricetagRenderCar(
            videoHighExample = videoHighExample,
            car0 = car0,
            videoHighExampleExt = videoHighExampleExt,
            fuzzyIndex = item.fuzzyIndex,
        ),
        pricetagMode = true,
        imageSelection = item.imageSelections ?: page.imageUrls.toShareCarImageSelections(),
        configSelection = item.configSelections ?: configItems,
        qr = pricetagShop,
    )
    val cssData = item.buildShareCarDownloadCssData(ownRenderData)
    saveCurrentTemplateImage(
        scope = scope,
        templateDownloading = templateDownloading,
        appCtx = appCtx,
        cssData = cssData,
        filePrefix = "share_car_pricetag_${car0.sbId}_${selectedPricetagId(selectedPricetagId0)}",
        successText = "价签已保存",
    )
}
