package cn.valrorio.shop.pages.shop.share.car

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.ShareLayoutLanguageCode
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
import kotlinx.coroutines.CoroutineScope

/**
 * Pricetag and poster downloads share downloadBusy, while video downloads use their own videoBusy
 * flag.
 */
private fun downloadCurrentTab(
    tab: ShareCarTab,
    car: ShareCarSourceCar,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterId: MutableIntState,
    entranceTitle: String,
    entranceCopy: String,
    imageSelections: MutableState<List<ShareCarImageSelection>>,
    configSelections: MutableState<List<ShareCarConfigSelection>>,
    defaultConfigSelections: List<ShareCarConfigSelection>,
    pageData: ShareCarPageData,
    shop: ShareCarSourceShop,
    shareQrState: MutableState<ShareCarSourceQr>,
    qrState: MutableState<ShareCarSourceQr>,
    scope: CoroutineScope,
    downloadBusy: MutableState<Boolean>,
    context: Context,
    pricetagItem: ShareCarPricetagPreviewItem,
    selectedPricetagId: MutableIntState,
    mappedData: ShareCarMappedData,
    videoBusy: MutableState<Boolean>,
    videoItems: MutableState<List<ShareCarVideoPreviewItem>>,
    selectedVideoIndex: MutableIntState,
    selectedVideoUrl: MutableState<String>,
    selectedVideoIds: MutableState<List<Int>>,
) {
    when (tab.key) {
        "pricetag" -> {
            downloadCurrentPricetag(
                pricetagItem,
                pageData,
                defaultConfigSelections,
                car,
                entranceCopy,
                entranceTitle,
                shop,
                shareQrState,
                qrState,
                selectedPricetagId,
                scope,
                downloadBusy,
                context,
            )
        }

        "poster" -> {
            downloadCurrentPoster(
                car,
                posterItems,
                selectedPosterId,
                entranceTitle,
                entranceCopy,
                imageSelections,
                configSelections,
                defaultConfigSelections,
                pageData,
                shop,
                shareQrState,
                qrState,
                scope,
                downloadBusy,
                context,
            )
        }

        "video" -> {
            downloadSelectedVideo(
                mappedData,
                car,
                pageData,
                scope,
                videoBusy,
                videoItems,
                selectedVideoIndex,
                selectedVideoUrl,
                selectedVideoIds,
                context,
            )
        }

        else -> {
            // Tab keys other than pricetag, poster and video start no download and only show this
            // toast.
            Uni.showToast("${downloadActionText(tab.key)}正在适配中")
        }
    }
}

// The poster tab uses the selected poster's fuzzy index; other tabs use the shared fuzzy price type.
private fun currentShareFuzzyPriceType(
    tab: ShareCarTab,
    posterItems: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterId: MutableIntState,
    fuzzyPriceType: MutableIntState,
): Int {
    if (tab.key == "poster") {
        // An unknown selected id gives -1, which is raised to 0, so the first poster's fuzzy index
        // is used. An empty poster list falls through to 0.
        val selectedIndex = posterItems.value
            .indexOfFirst { it.id == selectedPosterId.intValue }
            .coerceAtLeast(0)
        return posterItems.value.getOrNull(selectedIndex)?.fuzzyIndex ?: 0
    }
    return fuzzyPriceType.intValue
}

private fun preparedShareTitle(
    shareTitleInput: MutableState<String>,
    languageCode: MutableState<ShareLayoutLanguageCode>,
    resolvedShareData: MutableState<ShareCarResolvedShareData>,
): String {
    // Trimming makes whitespace-only input count as blank in both branches below.
    val customTitle = shareTitleInput.value.trim()
    // In English, a non-blank custom title wins over the resolved title. Otherwise the resolved
    // title is used, and the custom title only fills in when that is blank.
    val shouldForceCustomEnglish =
        languageCode.value == ShareLayoutLanguageCode.En &&
        customTitle.isNotBlank()
    return if (shouldForceCustomEnglish) {
        customTitle
    } else {
        resolvedShareData.value.title.trim().ifBlank { customTitle }
    }
}

private fun preparedShareSummary(
    languageCode: MutableState<ShareLayoutLanguageCode>,
    resolvedShareData: MutableState<ShareCarResolvedShareData>,
): String {
    // English shares always carry an empty summary, whatever the resolved data holds.
    return if (languageCode.value == ShareLayoutLanguageCode.En) {
        ""
    } else {
        resolvedShareData.value.summary.trim()
    }
}

// Falls back to the first page image, then to the car's first image.
private fun shareThumbUrl(
    resolvedShareData: MutableState<ShareCarResolvedShareData>,
    pageData: ShareCarPageData,
    car: ShareCarSourceCar,
): String {
    // Only the resolved URL is trimmed here; the page and car fallbacks are used as they are.
    return resolvedShareData.value.imageUrl.trim().ifBlank {
        pageData.imageUrls.firstOrNull().orEmpty()
    }.ifBlank {
        car.carImg?.first.orEmpty()
    }
}

private fun shareMiniProgramThumbUrl(
    resolvedShareData: MutableState<ShareCarResolvedShareData>,
    pageData: ShareCarPageData,
    car: ShareCarSourceCar,
): String {
    // A blank mini program image falls back to the whole share-thumb chain, so both thumbnails end
    // up on the same image.
    return resolvedShareData.value.mpImageUrl.trim().ifBlank {
        shareThumbUrl(
            resolvedShareData = resolvedShareData,
            pageData = pageData,
            car = car,
        )
    }
}
